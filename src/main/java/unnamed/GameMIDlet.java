package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the canvas and starts its loop on the first start.
 */
public final class GameMIDlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after pauseApp; only the first call makes the canvas and its thread.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Lookup.display = Display.getDisplay(this);
			Lookup.display.setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.resume();
		}
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(final boolean unconditional) {
		// The settings are written before the loop is told to stop.
		GameSettings.save();
		canvas.stop();
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
