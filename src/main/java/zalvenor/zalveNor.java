/*
 * MIDlet that owns the app's screens, its background music and the saved game state. startApp
 * builds PetScreen, MenuController and PigScreen once, loads the saved fields and starts the logo
 * tune. Afterwards, PetScreen's tick calls updateMusic each frame, which stops timed tunes and
 * starts queued ones. The game state lives in public fields shared with the screens; saveGame
 * writes it as one record in the store named zalveNor, and loadGame reads it back field by field.
 */
package zalvenor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class zalveNor extends MIDlet {
	public static final String VERSION_CODE = "1";
	/**
	 * Size of the layout area that PetScreen centres on larger canvases and frames with
	 * drawScreenFrame.
	 */
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 220;
	public static final String VERSION_NAME = "1.0.0.0";
	private static final String APP_NAME = "zalveNor";
	/**
	 * First int of every saved record; loadGame skips records that start with any other value.
	 */
	public static final int SAVE_VERSION = 2;
	public PetScreen gameScreen = null;
	public MenuController menuScreen;
	public PigScreen pigScreen;
	/**
	 * Set by the constructor so the static exitGame can reach the running MIDlet.
	 */
	private static zalveNor instance;
	public static final Random random = new Random();
	public boolean soundEnabled = true;
	/**
	 * 0 means no tune is playing; otherwise it holds the start time in milliseconds.
	 */
	private long musicStartTime = 0L;
	/**
	 * How long the current tune may play before updateMusic stops it; -1 means no limit, and 0 is
	 * stored once a timed tune has been stopped.
	 */
	private long musicDuration = -1L;
	/**
	 * Tune queued by a forced playMusic while another was playing, with its loop count below;
	 * empty when nothing is queued.
	 */
	private String pendingMusic = "";
	private int pendingLoops = 0;
	public int unusedCount;
	public Display display;
	public String playerName = "";
	public String oldestName = "-";
	public long age = 0L;
	public long webCount = 0L;
	public long webFlags = 0L;
	public long totalTime = 0L;
	public long ticksSinceShare = 0L;
	public long careMode = 0L;
	public long startTime;
	public long lastPlayed;
	public long lastSaved;
	public long sessionCount;
	public boolean dead = true;
	/**
	 * Five values with a time each; saveGame writes the two arrays interleaved, value then time.
	 */
	public long[] stats = new long[5];
	public long[] statTimes = new long[5];
	public String petName = "?";
	public int petCount = 0;
	public int happyCount = 0;
	public int sadCount = 0;
	public int oldestAge = 0;
	public int minDeathAge = 0;
	public int totalAge = 0;
	public String lastName = "";
	public boolean forceFullRepaint = false;
	public boolean highMemory = false;
	public boolean sharePromptDisabled = false;
	public boolean repaintWorkaround = false;
	public boolean ill = false;
	public boolean treated = false;
	private Player musicPlayer = null;
	public boolean soundSupported = true;

	public zalveNor() {
		this.startTime = System.currentTimeMillis();
		zalveNor.instance = this;
		zalveNor.random.setSeed(new Date().getTime());
		
	}

	/**
	 * Runs again on resume, so the gameScreen null check builds everything only once. pigScreen
	 * must exist before loadGame, which fills its loginName and password. The defaults set here
	 * remain when no record matches.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (this.gameScreen == null) {
			if (!this.soundSupported) {
				this.soundEnabled = false;
			}
			this.gameScreen = new PetScreen(this);
			this.menuScreen = new MenuController(this);
			this.menuScreen.prepare(true);
			this.display = Display.getDisplay(this);
			this.display.setCurrent(this.gameScreen);
			this.pigScreen = new PigScreen(this);
			this.pigScreen.loginName = "?";
			this.pigScreen.password = "";
			this.pigScreen.subtitle = "-";
			this.loadGame();
			this.playMusic("logo", 0, 3250L, true);
			this.menuScreen.startSplash();
		}
		
	}

	public void pauseApp() {
	}

	/**
	 * Cancelling the frame timer ends tick calls, and with them rendering and music updates.
	 */
	public void destroyApp(final boolean unconditional) {
		this.stopMusic();
		this.gameScreen.frameTimer.cancel();
		this.gameScreen.frameTimer = null;
		
	}

	public static void exitGame() {
		zalveNor.instance.destroyApp(true);
		zalveNor.instance.notifyDestroyed();
		zalveNor.instance = null;
		
	}

	/**
	 * While a tune plays, a call without force is ignored, and a forced call stops it and queues
	 * the new tune for updateMusic to start on the next frame. Otherwise the tune starts at once
	 * from /name.mid; loops 0 means play once, and any other count goes to setLoopCount unchanged,
	 * where -1 loops forever.
	 */
	public void playMusic(final String name, final int loops, final long duration, final boolean force) {
		if (!this.soundEnabled) {
			return;
		}
		if (this.musicStartTime != 0L) {
			if (force) {
				this.stopMusic();
				this.musicDuration = duration;
				this.pendingLoops = loops;
				this.pendingMusic = name;
			}
		}
		else {
			// The start time is set before the player is created, so a tune that fails to load
			// still counts as playing until its duration runs out or stopMusic is called.
			this.musicStartTime = System.currentTimeMillis();
			this.musicDuration = duration;
			// Clearing the queue here stops updateMusic from starting the same tune again.
			this.pendingMusic = "";
			int loopCount = loops;
			if (loops == 0) {
				loopCount = 1;
			}
			try {
				(musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi")).prefetch();
				musicPlayer.setLoopCount(loopCount);
				musicPlayer.start();
			}
			catch (Exception ex) {
			}
		}
		
	}

	public void stopMusic() {
		// Reset first, so the next playMusic starts at once even if the player calls fail.
		this.musicStartTime = 0L;
		if (this.musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
			}
			catch (Exception ex) {
			}
		}
		
	}

	/**
	 * A timed tune stops on the first frame after its time has passed: the logo started at T with
	 * 3250 ms stops on the first tick after T + 3250. Otherwise a queued tune is started with
	 * force, which plays it because stopMusic has already cleared the start time.
	 */
	public void updateMusic() {
		if (this.musicStartTime > 0L && this.musicDuration != -1L) {
			if (System.currentTimeMillis() - this.musicStartTime > this.musicDuration) {
				this.stopMusic();
				this.musicDuration = 0L;
			}
		}
		else if (this.pendingMusic.length() > 0) {
			this.playMusic(this.pendingMusic, this.pendingLoops, this.musicDuration, true);
		}
		
	}

	/**
	 * Reads an int count followed by that many two-byte chars, the layout saveGame writes; on
	 * error it returns the characters read so far.
	 */
	public String readString(final DataInputStream dataInputStream) {
		String str = "";
		try {
			for (int count = dataInputStream.readInt(), n = 0; n < count; ++n) {
				final char ch = dataInputStream.readChar();
				str += ch;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	/**
	 * Fields must be read in exactly the order saveGame writes them. Every matching record
	 * overwrites the fields, so the last one wins. An error partway through leaves the earlier
	 * fields loaded and closes the store.
	 */
	public void loadGame() {
		RecordStore store = null;
		try {
			// true creates the store on first run, so an empty store just leaves the defaults.
			store = RecordStore.openRecordStore("zalveNor", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				final byte[] buffer = new byte[store.getSize()];
				final ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
				final DataInputStream dataInputStream = new DataInputStream(inputStream);
				// The stream already wraps buffer, so filling it here is what the reads see; reset
				// rewinds to the start.
				store.getRecord(recordId, buffer, 0);
				dataInputStream.reset();
				final int version = dataInputStream.readInt();
				if (version == zalveNor.SAVE_VERSION) {
					this.soundEnabled = dataInputStream.readBoolean();
					this.pigScreen.loginName = this.readString(dataInputStream);
					this.pigScreen.password = this.readString(dataInputStream);
					this.startTime = dataInputStream.readLong();
					this.age = dataInputStream.readLong();
					this.webCount = dataInputStream.readLong();
					this.webFlags = dataInputStream.readLong();
					this.totalTime = dataInputStream.readLong();
					this.ticksSinceShare = dataInputStream.readLong();
					this.careMode = dataInputStream.readLong();
					this.playerName = this.readString(dataInputStream);
					this.lastPlayed = dataInputStream.readLong();
					this.dead = dataInputStream.readBoolean();
					this.lastSaved = dataInputStream.readLong();
					this.sessionCount = dataInputStream.readLong();
					this.petName = this.readString(dataInputStream);
					this.petCount = dataInputStream.readInt();
					this.happyCount = dataInputStream.readInt();
					this.sadCount = dataInputStream.readInt();
					this.oldestAge = dataInputStream.readInt();
					this.minDeathAge = dataInputStream.readInt();
					this.totalAge = dataInputStream.readInt();
					this.lastName = this.readString(dataInputStream);
					for (int n = 0; n < 5; ++n) {
						this.stats[n] = dataInputStream.readLong();
						this.statTimes[n] = dataInputStream.readLong();
					}
				}
			}
			store.closeRecordStore();
		}
		catch (Exception x) {
			x.printStackTrace();
			try {
				store.closeRecordStore();
			}
			catch (Exception ex) {}
		}
		
	}

	/**
	 * Deletes the whole store and writes one new record. Every field must be written in the order
	 * loadGame reads it, and strings go out as an int length, then two bytes per char.
	 */
	public void saveGame() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		try {
			// Throws when no store exists yet, as on the first save; that is ignored.
			RecordStore.deleteRecordStore("zalveNor");
		}
		catch (Exception ex) {}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("zalveNor", true);
			
			dataOutputStream.writeInt(zalveNor.SAVE_VERSION);
			dataOutputStream.writeBoolean(this.soundEnabled);
			dataOutputStream.writeInt(this.pigScreen.loginName.length());
			dataOutputStream.writeChars(this.pigScreen.loginName);
			dataOutputStream.writeInt(this.pigScreen.password.length());
			dataOutputStream.writeChars(this.pigScreen.password);
			dataOutputStream.writeLong(this.startTime);
			dataOutputStream.writeLong(this.age);
			dataOutputStream.writeLong(this.webCount);
			dataOutputStream.writeLong(this.webFlags);
			dataOutputStream.writeLong(this.totalTime);
			dataOutputStream.writeLong(this.ticksSinceShare);
			dataOutputStream.writeLong(this.careMode);
			dataOutputStream.writeInt(this.playerName.length());
			dataOutputStream.writeChars(this.playerName);
			dataOutputStream.writeLong(this.lastPlayed);
			dataOutputStream.writeBoolean(this.dead);
			dataOutputStream.writeLong(this.lastSaved);
			dataOutputStream.writeLong(this.sessionCount);
			dataOutputStream.writeInt(this.petName.length());
			dataOutputStream.writeChars(this.petName);
			dataOutputStream.writeInt(this.petCount);
			dataOutputStream.writeInt(this.happyCount);
			dataOutputStream.writeInt(this.sadCount);
			dataOutputStream.writeInt(this.oldestAge);
			dataOutputStream.writeInt(this.minDeathAge);
			dataOutputStream.writeInt(this.totalAge);
			dataOutputStream.writeInt(this.lastName.length());
			dataOutputStream.writeChars(this.lastName);
			for (int n = 0; n < 5; ++n) {
				dataOutputStream.writeLong(this.stats[n]);
				dataOutputStream.writeLong(this.statTimes[n]);
			}
			dataOutputStream.flush();
			final byte b[] = outputStream.toByteArray();
			// The record is added only after every field is written, so a write error leaves the
			// new store empty rather than holding a partial record.
			store.addRecord(b, 0, b.length);
			store.closeRecordStore();
			dataOutputStream.close();
			outputStream.close();
		}
		catch (Exception x) {
			x.printStackTrace();
			try {
				store.closeRecordStore();
			}
			catch (Exception ex) {}
		}
		
	}
}
