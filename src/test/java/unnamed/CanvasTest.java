package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The canvas's own loop on its thread, fed key presses of about 150 ms as a player gives them.
 */
public class CanvasTest {

	/**
	 * Each key is held for 150 ms and then left up for 150 ms, so the canvas's loop runs between
	 * the press and the release and before the next press.
	 */
	private static void press(final GameCanvas c, final int keyCode) throws InterruptedException {
		c.keyPressed(keyCode);
		Thread.sleep(150);
		c.keyReleased(keyCode);
		Thread.sleep(150);
	}

	@Test
	public void thePauseMenuOpensOnResume() throws Exception {
		Midp.init();
		try {
			// This starts from no saved settings, so the first-run help appears and the key
			// sequence below lines up with it.
			RecordStore.deleteRecordStore("settings");
		} catch (final Exception e) {
			// none saved yet
		}
		final GameCanvas c = new GameCanvas(null);
		final Thread loop = new Thread(c);
		final int time = GraphicsUtil.getTime();
		loop.start();
		// Waits for GraphicsUtil's time to move, so no key is sent before the loop has started.
		while (GraphicsUtil.getTime() == time) {
			Thread.sleep(10);
		}
		// Play, the first-run help, the map's first level and the start prompt; then Retry from the pause menu.
		for (int i = 0; i < 4; i++) {
			press(c, Canvas.KEY_NUM5);
		}
		press(c, -7);
		press(c, Canvas.KEY_NUM8);
		press(c, Canvas.KEY_NUM5);
		press(c, Canvas.KEY_NUM5);
		press(c, -7);
		assertEquals(GameSettings.PAUSE, GameSettings.getScreen());
		assertEquals("after a Retry", 0, GameSettings.getSelection());
		// Stop and join, so the loop's thread ends inside this test.
		c.stop();
		loop.join();
	}
}
