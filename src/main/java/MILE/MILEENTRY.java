package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the one GameCanvas and runs its loop; GameCanvas.run calls
 * exitApp when the player quits.
 */
public final class MILEENTRY extends MIDlet {
	static MILEENTRY midlet;
	GameCanvas canvas;

	public MILEENTRY() {
		MILEENTRY.midlet = this;
	}

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startLoop();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stopLoop();
		}
	}

	static final void exitApp() {
		MILEENTRY.midlet.notifyDestroyed();
	}
}
