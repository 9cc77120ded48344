package zalvenor;

import java.util.TimerTask;

class ShakeTask extends TimerTask {
	private final PetScreen screen;
	
	ShakeTask(final PetScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void run() {
		this.screen.offsetX += this.screen.stepX;
		this.screen.offsetY += this.screen.stepY;
		// The shake ends when both offsets are back at 0. serviceRepaints paints the resting frame
		// before shaking=false lets frame ticks resume.
		if (this.screen.offsetX == 0 && this.screen.offsetY == 0) {
			this.screen.shakeTimer.cancel();
			this.screen.shakeTimer = null;
			this.screen.repaint();
			this.screen.serviceRepaints();
			this.screen.shaking = false;
		}
		else {
			this.screen.repaint();
		}
		
	}
}
