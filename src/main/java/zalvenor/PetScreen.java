/*
 * Full-screen canvas that draws everything into an off-screen image and copies that image to the
 * display in paint, shifted by offsetX and offsetY. A FrameTask scheduled in the constructor calls
 * tick every frameDelay milliseconds. tick advances music and asks menuScreen or pigScreen, chosen
 * by screenState, to render, and keys and commands are routed by the same state. Those controllers
 * draw through the helpers here: frame, panels, scroll bars and bitmap-font text laid out in
 * fixed-size cells. scrollBy slides the image in with a ShakeTask and sets shaking, which pauses
 * ticks until the offsets return to 0.
 */
package zalvenor;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PetScreen extends Canvas implements CommandListener {
	public static final int SCREEN_MENU = 1;
	public static final int SCREEN_INFO = 2;
	private static final int FONT_COUNT = 6;
	/**
	 * A character's position in this string is its cell number in a font image; a character not
	 * found here is not drawn but still takes up one cell.
	 */
	private static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!@#$%&*()<>;-\u00a9+=?/\\\'\"[]_~";
	/**
	 * Cell n is read from row n / 13 and column n % 13, so cell 27 is row 2, column 1.
	 */
	private static final int GLYPHS_PER_ROW = 13;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int DEFAULT_GAP = 8;
	/**
	 * All of them use priority 1.
	 */
	public final Command selectCommand = new Command("Select", Command.OK, 1);
	public final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public final Command backCommand = new Command("Back", Command.BACK, 1);
	public final Command menuCommand = new Command("Menu", Command.BACK, 1);
	public final Command okCommand = new Command("OK", Command.OK, 1);
	public final Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
	public final Command shareCommand = new Command("Share", Command.OK, 1);
	public final Command changeCommand = new Command("Change", Command.OK, 1);
	public final Command skipCommand = new Command("Skip", Command.EXIT, 1);
	public Command actionCommand;
	/**
	 * Period of the frame timer in milliseconds; it is read once when the constructor schedules
	 * FrameTask, so changing it later does not alter the rate.
	 */
	public int frameDelay = 250;
	/**
	 * Cell sizes per font number; drawText lays out every line, highlighted or not, with the width
	 * and height of fontIndex.
	 */
	public int[] glyphWidths = new int[FONT_COUNT];
	public int[] glyphHeights = new int[FONT_COUNT];
	public Image[] glyphImages = new Image[FONT_COUNT];
	/**
	 * fontIndex sets the cell size and draws normal lines; altFontIndex only supplies the image
	 * for lines in the highlight range.
	 */
	private int fontIndex = 0;
	private int altFontIndex = 0;
	public int spacing = 0;
	/**
	 * Canvas-sized image that every draw helper paints into; paint only copies it to the display.
	 */
	public Image backBuffer;
	public Graphics backGraphics;
	private zalveNor app;
	public int width = this.getWidth();
	public int height = this.getHeight();
	/**
	 * Where paint places the back buffer; nonzero only while a slide from scrollBy is running.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * Added to the offsets by ShakeTask every 50 ms; its sign is opposite to the starting offset
	 * so the sum reaches exactly 0.
	 */
	int stepX;
	int stepY;
	public Timer frameTimer;
	Timer shakeTimer;
	/**
	 * 1 routes ticks, keys and commands to menuScreen, 2 to pigScreen, and any other value,
	 * including the initial 0, to nothing.
	 */
	public int screenState = 0;
	private Command leftCommand = null;
	private Command rightCommand = null;
	public boolean visible = true;
	private int lastKey;
	/**
	 * While true, FrameTask skips tick, so the controllers do not redraw the buffer during a
	 * slide.
	 */
	public boolean shaking = false;
	/**
	 * Inclusive range of line indices drawn with the alternate font and highlight colour; -1 to -1
	 * matches no line because indices start at 0.
	 */
	private int highlightStart = -1;
	private int highlightEnd = -1;
	private int textColor = 0;
	private int highlightColor = 0;
	private boolean clipEnabled = false;
	private Font font;
	/**
	 * Top-left of the centred 176x220 area, or 0 on a smaller canvas; a 240-wide canvas gives
	 * originX (240 - 176) / 2 = 32.
	 */
	private int originX;
	private int originY;
	private Image cachedImage;

	public PetScreen(zalveNor midlet) {
		this.originX = Math.max(0, (this.width - zalveNor.SCREEN_WIDTH) / 2);
		this.originY = Math.max(0, (this.height - zalveNor.SCREEN_HEIGHT) / 2);
		this.app = midlet;
		this.glyphWidths[0] = 7;
		this.glyphHeights[0] = 10;
		this.glyphWidths[1] = 7;
		this.glyphHeights[1] = 10;
		this.glyphWidths[2] = 7;
		this.glyphHeights[2] = 10;
		this.glyphWidths[3] = 7;
		this.glyphHeights[3] = 6;
		this.glyphWidths[4] = 7;
		this.glyphHeights[4] = 6;
		this.glyphWidths[5] = 7;
		this.glyphHeights[5] = 10;
		this.backBuffer = Image.createImage(this.width, this.height);
		this.backGraphics = this.backBuffer.getGraphics();
		this.setCommandListener(this);
		this.frameTimer = new Timer();
		// The first tick comes after 1 ms, then one every frameDelay ms on the timer's own thread.
		this.frameTimer.schedule(new FrameTask(this), 1L, this.frameDelay);
		
	}

	public void commandAction(Command command, Displayable displayable) {
		switch (this.screenState) {
			case SCREEN_MENU: {
				this.app.menuScreen.commandAction(command, displayable);
				break;
			}
			case SCREEN_INFO: {
				this.app.pigScreen.commandAction(command, displayable);
				break;
			}
			default:
				break;
		}
		
	}

	public void keyPressed(int keyCode) {
		switch (this.screenState) {
			case SCREEN_MENU: {
				this.app.menuScreen.handleKey(keyCode, this.getGameAction(keyCode));
				break;
			}
			case SCREEN_INFO: {
				this.app.pigScreen.keyPressed(keyCode, this.getGameAction(keyCode));
				break;
			}
			default:
				break;
		}
		
	}

	/**
	 * Runs on the frame timer's thread, not the UI event thread; music is updated before the
	 * active controller renders.
	 */
	public void tick() {
		this.app.updateMusic();
		if (this.screenState == SCREEN_MENU) {
			this.app.menuScreen.render();
		} else if (screenState == SCREEN_INFO) {
			this.app.pigScreen.render();
		}
		
	}

	protected void paint(Graphics g) {
		// After drawScreenFrame, a displaced image is clipped to the centred 176x220 area. For
		// example, offsetX 40 clips from originX+40 with a width of 136. Anchor 20 is TOP|LEFT.
		if (this.clipEnabled && (this.offsetX != 0 || this.offsetY != 0)) {
			int clipX = Math.max(this.originX, this.originX + this.offsetX);
			int clipY = Math.max(this.originY, this.originY + this.offsetY);
			int clipWidth = zalveNor.SCREEN_WIDTH - Math.abs(this.offsetX);
			int clipHeight = zalveNor.SCREEN_HEIGHT - Math.abs(this.offsetY);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.drawImage(this.backBuffer, this.offsetX, this.offsetY, 20);
		} else {
			// Without the centring clip, everything from the offset to the canvas edge is shown,
			// so at offset 0 the whole buffer is copied.
			g.setClip(this.offsetX, this.offsetY, this.width - this.offsetX, this.height - this.offsetY);
			g.drawImage(this.backBuffer, this.offsetX, this.offsetY, 20);
		}
		
	}

	/**
	 * Slides the image in from one side. The offset starts ten steps out, opposite to the
	 * direction, and ShakeTask adds one step every 50 ms until both offsets are 0. For example,
	 * width 176 and directionX 1 give stepX 17 and offsetX -170. With both directions 0, the first
	 * tick ends the shake.
	 */
	public void scrollBy(int directionX, int directionY) {
		// Raised first, so FrameTask stops calling tick before the offsets change.
		this.shaking = true;
		this.stepX = 0;
		this.stepY = 0;
		if (directionX != 0) {
			this.stepX = this.width / 10;
		}
		if (directionY != 0) {
			this.stepY = this.height / 10;
		}
		this.offsetX = this.stepX * 10;
		this.offsetY = this.stepY * 10;
		// A positive direction starts the image off to the left or top and moves it forward. Zero
		// or negative starts it to the right or bottom and moves it back; for example, directionX
		// -1 on width 176 gives offsetX 170 and stepX -17.
		if (directionX > 0) {
			this.offsetX = -this.offsetX;
		} else {
			this.stepX = -this.stepX;
		}
		if (directionY > 0) {
			this.offsetY = -this.offsetY;
		} else {
			this.stepY = -this.stepY;
		}
		// Each call creates a new timer; ShakeTask cancels it once both offsets reach 0.
		this.shakeTimer = new Timer();
		this.shakeTimer.schedule(new ShakeTask(this), 1L, 50L);
		
	}

	/**
	 * Acts only when the canvas is larger in some dimension. For a 240x320 canvas and 176x220
	 * content, frameX is 32 - 2 = 30 and frameY is 50 - 2 = 48, so the inner rectangle spans x 30
	 * to 209, one pixel clear of the content at 32 to 207.
	 */
	public void drawScreenFrame(int contentWidth, int contentHeight) {
		if (this.width > contentWidth || this.height > contentHeight) {
			this.clipEnabled = true;
			int frameX = (this.width - contentWidth) / 2 - 2;
			int frameY = (this.height - contentHeight) / 2 - 2;
			// Resets the clip so the fill covers the full buffer, whatever an earlier helper left.
			this.backGraphics.setClip(0, 0, this.width, this.height);
			this.backGraphics.setColor(0, 0, 0);
			this.backGraphics.fillRect(0, 0, this.width, this.height);
			this.backGraphics.setColor(11039883);
			this.backGraphics.drawRect(frameX, frameY, contentWidth + 3, contentHeight + 3);
			this.backGraphics.drawRect(frameX - 2, frameY - 2, contentWidth + 7, contentHeight + 7);
		}
		
	}

	/**
	 * On failure the slot stays null and drawText tries the load again on its next call.
	 */
	private void loadFont(int index) {
		try {
			this.glyphImages[index] = Image.createImage("/font" + index + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Font images are reloaded on demand. While highMemory is set they are kept.
	 */
	public void release() {
		if (!this.app.highMemory) {
			for (int i = 0; i < FONT_COUNT; i++) {
				this.glyphImages[i] = null;
			}
		}
		
	}

	/**
	 * An index outside 0 to 5 leaves that font unchanged, so -1 keeps the current one.
	 */
	public void setFont(int normal, int alt) {
		if (normal >= 0 && normal < FONT_COUNT) {
			this.fontIndex = normal;
		}
		if (alt >= 0 && alt < FONT_COUNT) {
			this.altFontIndex = alt;
		}
		
	}

	/**
	 * Both bounds are line indices as drawText counts them, including lines skipped through
	 * firstLine.
	 */
	public void setCursor(int start, int end) {
		this.highlightStart = start;
		this.highlightEnd = end;
		
	}

	public void setTextColors(int normal, int highlighted) {
		this.textColor = normal;
		this.highlightColor = highlighted;
		
	}

	/**
	 * Draws a 12-pixel bar as five bands from light to dark, then the title centred in font 2. It
	 * leaves fontIndex at 2, spacing at 0 and the highlight off, and later drawText calls inherit
	 * these.
	 */
	public void drawTitledBar(int x, int y, int barWidth, int barHeight, String title) {
		this.backGraphics.setClip(x, y, barWidth, barHeight);
		this.backGraphics.setColor(144, 136, 136);
		this.backGraphics.fillRect(x, y, barWidth, 5);
		this.backGraphics.setColor(128, 120, 120);
		this.backGraphics.fillRect(x, y + 5, barWidth, 2);
		this.backGraphics.setColor(112, 104, 112);
		this.backGraphics.fillRect(x, y + 7, barWidth, 2);
		this.backGraphics.setColor(88, 80, 96);
		this.backGraphics.fillRect(x, y + 9, barWidth, 2);
		this.backGraphics.setColor(72, 64, 80);
		this.backGraphics.fillRect(x, y + 11, barWidth, 1);
		this.setFont(2, this.altFontIndex);
		this.spacing = 0;
		this.setCursor(-1, -1);
		this.drawText(title, x + 2, y + 1, barWidth - 4, this.glyphHeights[2], 0, 1);
		
	}

	public void drawPanel(int x, int y, int panelWidth, int panelHeight, boolean withScrollBar) {
		this.backGraphics.setClip(x, y, panelWidth, panelHeight);
		this.backGraphics.setStrokeStyle(0);
		this.backGraphics.setColor(0, 0, 0);
		this.backGraphics.fillRect(x, y, panelWidth, panelHeight);
		this.backGraphics.setColor(112, 104, 112);
		this.backGraphics.drawRect(x, y, panelWidth - 1, panelHeight - 1);
		this.backGraphics.setColor(144, 136, 136);
		this.backGraphics.drawRect(x + 1, y + 1, panelWidth - 3, panelHeight - 3);
		this.backGraphics.setColor(56, 48, 72);
		this.backGraphics.drawRect(x + 2, y + 2, panelWidth - 5, panelHeight - 5);
		if (withScrollBar) {
			this.backGraphics.setColor(144, 136, 136);
			this.backGraphics.drawLine(x + panelWidth - 8, y + 2, x + panelWidth - 8, y + panelHeight - 2);
			this.backGraphics.setColor(56, 48, 72);
			this.backGraphics.drawLine(x + panelWidth - 8 - 1, y + 2, x + panelWidth - 8 - 1, y + panelHeight - 3);
		}
		
	}

	/**
	 * Draws a 5-pixel track two pixels right of the text area; a thumb appears only when
	 * totalLines exceeds visibleLines, which also keeps the thumb's divisor above 0.
	 */
	public void drawScrollBar(int totalLines, int visibleLines, int scrollPosition, int x, int y, int areaWidth, int areaHeight) {
		int barX = x + areaWidth + 2;
		int barY = y - 1;
		int barWidth = 5;
		int barHeight = areaHeight + 2;
		this.backGraphics.setClip(barX, barY, barWidth, barHeight);
		this.backGraphics.setColor(40, 32, 64);
		this.backGraphics.fillRect(barX, barY, barWidth, barHeight);
		this.backGraphics.setColor(56, 48, 72);
		this.backGraphics.drawRect(barX, barY + 1, barWidth - 1, barHeight - 2);
		if (totalLines > visibleLines) {
			// For 20 lines, 5 visible and areaHeight 50, barHeight is 52 and the thumb is 5 * 52 /
			// 20 = 13 pixels. scrollPosition 15 then puts it at barY + 38 * 15 / 15 = barY + 38,
			// reaching the track's bottom, so scrollPosition is expected in 0 to totalLines -
			// visibleLines.
			int proportionalHeight = visibleLines * barHeight / totalLines;
			int thumbHeight = Math.max(proportionalHeight, 5);
			int thumbY = barY + (areaHeight - thumbHeight + 1) * scrollPosition / (totalLines - visibleLines);
			this.backGraphics.setColor(173, 173, 173);
			this.backGraphics.fillRect(barX, thumbY, barWidth, thumbHeight);
			this.backGraphics.setColor(255, 255, 255);
			this.backGraphics.drawLine(barX, thumbY, barX + barWidth, thumbY);
			this.backGraphics.drawLine(barX, thumbY, barX, thumbY + thumbHeight);
			this.backGraphics.setColor(0, 0, 0);
			this.backGraphics.drawLine(barX + barWidth - 1, thumbY, barX + barWidth - 1, thumbY + thumbHeight);
			this.backGraphics.drawLine(barX + 1, thumbY + thumbHeight, barX + 8, thumbY + thumbHeight);
		}
		
	}

	// '|' forces a line break; a leading '`' underlines the line. Returns true if text did not fit.
	public boolean drawText(String text, int x, int y, int boxWidth, int boxHeight, int firstLine, int align) {
		boolean truncated = false;
		int charCount = 0;
		if (this.glyphImages[this.fontIndex] == null) {
			this.loadFont(this.fontIndex);
		}
		if (this.glyphImages[this.altFontIndex] == null) {
			this.loadFont(this.altFontIndex);
		}
		// The box is cut at the canvas bottom, so maxLines never counts rows that would be off
		// screen.
		if (y + boxHeight > this.height) {
			boxHeight = this.height - y;
		}
		int charsPerLine = boxWidth / this.glyphWidths[this.fontIndex];
		// For example, boxHeight 50 with 10-pixel glyphs and spacing 2 gives 50 / 12 = 4 lines.
		int maxLines = boxHeight / (this.glyphHeights[this.fontIndex] + this.spacing);
		int remaining = text.length();
		int lineIndex = 0;
		int underline = 0;
		while (remaining > 0 && lineIndex < maxLines + firstLine) {
			int skippedSpace = 0;
			int lineFont;
			if (lineIndex >= this.highlightStart && lineIndex <= this.highlightEnd) {
				lineFont = this.altFontIndex;
			} else {
				lineFont = this.fontIndex;
			}
			// The loop runs only while text is non-empty, so charAt(0) is safe; the marker applies
			// to the line it opens.
			if (text.charAt(0) == '`') {
				underline = 1;
				text = text.substring(1);
				--remaining;
			} else {
				underline = 0;
			}
			int pipeIndex = text.indexOf('|');
			int breakAt;
			// Break order: a '|' within the first charsPerLine + 1 characters, then the end of the
			// text, then a space right after the line, then the last space inside it, else a hard
			// cut. With 10 characters per line, "hello big world" breaks at index 9, drawing
			// "hello big" and leaving "world".
			if (pipeIndex != -1 && pipeIndex <= charsPerLine) {
				breakAt = pipeIndex + 1;
			} else if (remaining <= charsPerLine) {
				breakAt = remaining;
			} else if (text.charAt(charsPerLine) == ' ') {
				breakAt = charsPerLine;
			} else {
				int lastSpace = text.substring(0, charsPerLine).lastIndexOf(' ');
				if (lastSpace != -1) {
					breakAt = lastSpace;
					skippedSpace = 1;
				} else {
					breakAt = charsPerLine;
				}
			}
			String rawLine = text.substring(0, breakAt).replace('|', ' ');
			// Trimming the rest drops the space the break landed on, so the next line never starts
			// with one.
			text = text.substring(breakAt).trim();
			remaining = text.length();
			String line = rawLine.trim();
			int lineLength = line.length();
			// Rows are counted from firstLine, so the first drawn line sits at y.
			int lineY = y + (lineIndex - firstLine) * (this.glyphHeights[this.fontIndex] + this.spacing);
			int lineX;
			if (align == ALIGN_LEFT) {
				lineX = x;
			} else if (align == ALIGN_CENTER) {
				// Centring uses the trimmed length: 9 characters of width 7 in a 70-pixel box
				// start at x + (70 - 63) / 2 = x + 3.
				lineX = x + (boxWidth - lineLength * this.glyphWidths[this.fontIndex]) / 2;
			} else {
				lineX = x + boxWidth - lineLength * this.glyphWidths[this.fontIndex];
			}
			if (lineIndex >= firstLine) {
				if (underline != 0) {
					if (lineIndex >= this.highlightStart && lineIndex <= this.highlightEnd) {
						this.backGraphics.setColor(this.highlightColor);
					} else {
						this.backGraphics.setColor(this.textColor);
					}
					// The underline is the bottom pixel row of the cell, clipped to the exact line
					// width.
					this.backGraphics.setClip(lineX, lineY + this.glyphHeights[this.fontIndex] - 1, this.glyphWidths[this.fontIndex] * lineLength, 1);
					this.backGraphics.drawLine(lineX, lineY + this.glyphHeights[this.fontIndex] - 1, lineX + this.glyphWidths[this.fontIndex] * lineLength, lineY + this.glyphHeights[this.fontIndex] - 1);
				}
				for (int charIndex = 0; charIndex < lineLength; ++charIndex) {
					int glyph = CHARSET.indexOf(line.charAt(charIndex));
					if (glyph != -1) {
						// glyphs are laid out 13 per row in the font image
						int row = glyph / GLYPHS_PER_ROW;
						int columnOffset = (glyph - row * GLYPHS_PER_ROW) * this.glyphWidths[this.fontIndex];
						// Clips to one cell, then draws the whole font image shifted so the wanted
						// cell lands under the clip.
						this.backGraphics.setClip(lineX, lineY, this.glyphWidths[this.fontIndex], this.glyphHeights[this.fontIndex]);
						this.backGraphics.drawImage(this.glyphImages[lineFont], lineX - columnOffset, lineY - row * this.glyphHeights[this.fontIndex], 20);
					}
					++charCount;
					lineX += this.glyphWidths[this.fontIndex];
				}
			} else {
				charCount += lineLength;
			}
			++lineIndex;
			charCount += skippedSpace;
			
		}
		if (remaining > 0) {
			truncated = true;
		}
		return truncated;
	}

	/**
	 * Uses the same break rules as drawText but has no line limit and draws nothing. x and
	 * boxHeight do not affect the count. Empty text gives 0.
	 */
	public int wrapText(String text, int x, int y, int boxWidth, int boxHeight) {
		if (y + boxHeight > this.height) {
			boxHeight = this.height - y;
		}
		int charsPerLine = boxWidth / this.glyphWidths[this.fontIndex];
		int remaining = text.length();
		int lineCount = 0;
		while (remaining > 0) {
			// Only the marker is stripped here; the break rules below must match drawText or the
			// count will differ from the lines drawn.
			if (text.charAt(0) == '`') {
				text = text.substring(1);
				--remaining;
			}
			int pipeIndex = text.indexOf('|');
			int breakAt;
			if (pipeIndex != -1 && pipeIndex <= charsPerLine) {
				breakAt = pipeIndex + 1;
			} else if (remaining <= charsPerLine) {
				breakAt = remaining;
			} else if (text.charAt(charsPerLine) == ' ') {
				breakAt = charsPerLine;
			} else {
				int lastSpace = text.substring(0, charsPerLine).lastIndexOf(' ');
				if (lastSpace != -1) {
					breakAt = lastSpace;
				} else {
					breakAt = charsPerLine;
				}
			}
			text = text.substring(breakAt).trim();
			remaining = text.length();
			++lineCount;
		}
		return lineCount;
	}

	/**
	 * Joins left and right with fill so the result is totalWidth characters: "Age" and "12" at
	 * width 8 with '.' give "Age...12". When the pair is too long, right is cut and ends in '~',
	 * so "Name" and "Zalvenorian" at width 10 give "NameZalve~". left must be shorter than
	 * totalWidth or substring throws.
	 */
	public String padLabel(final String left, final String right, final int totalWidth, final char fill) {
		final StringBuffer sb = new StringBuffer(totalWidth + 1);
		final int padding = totalWidth - (left.length() + right.length());
		right.trim();
		sb.append(left);
		for (int i = 0; i < padding; ++i) {
			sb.append(fill);
		}
		if (padding < 0) {
			String shortened = right.substring(0, totalWidth - left.length() - 1);
			shortened += "~";
			sb.append(shortened);
		}
		else {
			sb.append(right);
		}
		return sb.toString();
	}
}
