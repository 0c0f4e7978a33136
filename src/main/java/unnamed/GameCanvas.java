package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game: loads the data, builds the menus and the track screen,
 * then updates and paints once every time step into a buffer that is kept between frames. In play a
 * soft key opens the pause menu on its first item, Resume.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

	private final GameMIDlet midlet;
	private volatile boolean running = true;
	private volatile boolean paused;
	private Scene scene;

	GameCanvas(final GameMIDlet midlet) {
		// false keeps keyPressed and keyReleased called, and they feed the key state.
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public void run() {
		GraphicsUtil.setSize(getWidth(), getHeight());
		Lookup.load();
		final Graphics g = getGraphics();
		scene = new TrackScreen();
		GameSettings.start(scene, this, g);
		scene.init();
		GameSettings.showScreen(0, false);
		while (running) {
			final long start = System.currentTimeMillis();
			if (!paused) {
				// Hands the presses gathered since the last frame to this one, before anything
				// reads them.
				GraphicsUtil.nextFrame();
				// Play does not update while a menu or dialog is up.
				if (GameSettings.isMenuActive()) {
					GameSettings.update();
				} else if (GraphicsUtil.isKeyPressed(GraphicsUtil.KEY_SOFT_LEFT | GraphicsUtil.KEY_SOFT_RIGHT)) {
					// The pause menu opens on Resume each time, whatever was selected there last.
					GameSettings.selectItem(GameSettings.PAUSE, 0);
					GameSettings.showScreen(GameSettings.PAUSE, false);
				} else {
					scene.update();
				}
				// Runs after update, so commands posted this frame take effect before the paint.
				GameSettings.processQueue();
				if (GameSettings.isMenuActive()) {
					GameSettings.paint(g);
				} else {
					scene.paint(g);
				}
				flushGraphics();
			}
			// Sleeps out the rest of the scene's time step, and at least 1 ms even when the frame
			// overran.
			final long rest = scene.getTimeStep() - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (final InterruptedException e) {
				// the next frame comes early
			}
		}
	}

	final void pause() {
		paused = true;
	}

	final void resume() {
		paused = false;
		// Under a menu play stays frozen; the scene resumes only when it is the one shown.
		if (scene != null && !GameSettings.isMenuActive()) {
			scene.onResume(true);
		}
	}

	final void stop() {
		running = false;
	}

	final void exit() {
		midlet.exit();
	}

	protected void keyPressed(final int keyCode) {
		GraphicsUtil.keyEvent(GraphicsUtil.keyBit(keyCode, gameAction(keyCode)), true);
	}

	protected void keyReleased(final int keyCode) {
		GraphicsUtil.keyEvent(GraphicsUtil.keyBit(keyCode, gameAction(keyCode)), false);
	}

	private int gameAction(final int keyCode) {
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a key; such
			// keys get no game action.
			return getGameAction(keyCode);
		} catch (final IllegalArgumentException e) {
			return 0;
		}
	}

	protected void sizeChanged(final int w, final int h) {
		GraphicsUtil.setSize(w, h);
		if (scene != null) {
			scene.onSizeChanged();
		}
	}

	protected void hideNotify() {
		// Only pauses; showNotify resumes.
		paused = true;
	}

	protected void showNotify() {
		resume();
	}
}
