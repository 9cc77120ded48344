package zalvenor;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

class ShakeTask extends TimerTask {
	private final PetScreen screen;
	
	ShakeTask(final PetScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void run() {
		PetScreen target = this.screen;
		target.offsetX += this.screen.stepX;
		target = this.screen;
		target.offsetY += this.screen.stepY;
		// The shake ends when both offsets are back at 0. serviceRepaints paints the resting frame
		// before shaking=false lets frame ticks resume.
		if (this.screen.offsetX == 0 && this.screen.offsetY == 0) {
			this.screen.shakeTimer.cancel();
			this.screen.shakeTimer = null;
			((Canvas) this.screen).repaint();
			((Canvas) this.screen).serviceRepaints();
			this.screen.shaking = false;
		}
		else {
			((Canvas) this.screen).repaint();
		}
		
	}
}
