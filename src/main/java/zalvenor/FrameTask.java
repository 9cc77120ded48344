/*
 * Timer job that asks PetScreen to tick each period, unless it is shaking or stopped.
 */
package zalvenor;

import java.util.TimerTask;

class FrameTask extends TimerTask {
	private final PetScreen screen;
	
	FrameTask(final PetScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void run() {
		if (this.screen.frameTimer != null && !this.screen.shaking) {
			this.screen.tick();
		}
		
	}
}
