/*
 * Drives a TrackScreen and the real GameSettings menus frame by frame, as the canvas does. start
 * clears the saved settings and starts the menus on a new screen, play also unlocks the lower
 * levels and enters a level, frames holds a key for n frames, and put moves the current unit to a
 * pixel position. The tests check map travel, start and resume presses, the finish gate, hint
 * signs, flag combos, the HUD, springs and the time limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The jobs of a level as the canvas runs them: the track screen with the real menus.
 */
public class JobsTest {

	/**
	 * The factor the tests use to turn pixel positions and distances into unit coordinates.
	 */
	private static final int PX = 1365;

	private static TrackScreen start() {
		Midp.init();
		try {
			// Deleting the store keeps flags saved by an earlier test from carrying over; the
			// exception when none exists is ignored.
			RecordStore.deleteRecordStore("settings");
		} catch (final Exception e) {
			// none saved yet
		}
		final TrackScreen t = new TrackScreen();
		GameSettings.start(t, null, null);
		// Flag group 50 is set before init; aHintSignOpensItsHintOnce later reads bit 4 of the
		// same group after a hint sign.
		GameSettings.setFlag(50, 0, true);
		t.init();
		return t;
	}

	/** Starts a level from the map, as its item does, and leaves the start prompt. */
	private static TrackScreen play(final int level) {
		final TrackScreen t = start();
		for (int l = 0; l < level; l++) {
			// Flag 35 bits mark the levels below the chosen one; the map test shows a level whose
			// bits are unset will not start.
			GameSettings.setFlag(35, l, true);
		}
		// Command 36 with a level index only queues the start; processQueue runs it.
		t.onCommand(36, level);
		GameSettings.processQueue();
		assertEquals(level, t.levelIndex);
		frames(t, 1, GraphicsUtil.KEY_FIRE);
		return t;
	}

	private static void frames(final TrackScreen t, final int n, final int key) {
		GraphicsUtil.keyEvent(key, true);
		for (int i = 0; i < n; i++) {
			GraphicsUtil.nextFrame();
			// Each frame goes to exactly one of the menu or the screen, then processQueue runs the
			// events that frame posted.
			if (GameSettings.isMenuActive()) {
				GameSettings.update();
			} else {
				t.update();
			}
			GameSettings.processQueue();
		}
		GraphicsUtil.keyEvent(key, false);
	}

	private static void put(final TrackScreen t, final int x, final int y) {
		// Acts on the slot of the current state, with pixel coordinates scaled by PX.
		t.setUnitPosition(t.getState().slot, new FixedVec2(x * PX, y * PX));
	}

	@Test
	public void theMapMovesAlongItsLinksAndFireStartsTheLevel() {
		final TrackScreen t = start();
		GameSettings.setFlag(35, 0, true);
		GameSettings.showScreen(5, false);
		frames(t, 1, GraphicsUtil.KEY_UP);
		assertEquals(1, GameSettings.getSelection());
		frames(t, 1, GraphicsUtil.KEY_UP);
		assertEquals(2, GameSettings.getSelection());
		frames(t, 1, GraphicsUtil.KEY_FIRE);
		// Only level 0 has its flag set, so fire on map item 2 keeps the map screen open.
		assertEquals("a locked level does not start", 5, GameSettings.getScreen());
		frames(t, 1, GraphicsUtil.KEY_DOWN);
		frames(t, 1, GraphicsUtil.KEY_FIRE);
		assertFalse(GameSettings.isMenuActive());
		assertEquals(1, t.levelIndex);
	}

	@Test
	public void theKeyThatStartsOrResumesPlayActsOnlyWhenPressedAgain() {
		final TrackScreen t = start();
		GameSettings.setFlag(35, 0, true);
		GameSettings.setFlag(44, 3, true);
		t.onCommand(36, 1);
		GameSettings.processQueue();
		final FixedVec2 v = new FixedVec2();
		t.getPlayerPos(v);
		final int x = v.posX;
		frames(t, 6, GraphicsUtil.KEY_FIRE);
		GameSettings.showScreen(GameSettings.PAUSE, false);
		// Fire is held from the start prompt through Resume, so the player's x must stay within 20
		// px until a fresh press below moves it more than 40 px.
		frames(t, 6, GraphicsUtil.KEY_FIRE);
		assertFalse(GameSettings.isMenuActive());
		t.getPlayerPos(v);
		assertTrue("neither the start prompt's press nor Resume's dashes", v.posX < x + 20 * PX);
		frames(t, 6, GraphicsUtil.KEY_FIRE);
		t.getPlayerPos(v);
		assertTrue(v.posX > x + 40 * PX);
	}

	@Test
	public void theFinishGateWinsAndOpensTheNextLevelAndItsUnit() {
		final TrackScreen t = play(0);
		assertFalse(t.isLevelAvailable(1));
		// Placed near the finish gate with no key held, so the gate alone ends the level within 40
		// frames.
		put(t, 1610, 160);
		frames(t, 40, 0);
		assertEquals(1, t.getState().state);
		assertTrue(GameSettings.getFlag(35, 0));
		assertTrue(t.isLevelAvailable(1));
		assertTrue(t.isSlotUnlocked(2));
		assertTrue(GameSettings.isMenuActive());
	}

	@Test
	public void aHintSignOpensItsHintOnce() {
		final TrackScreen t = play(0);
		put(t, 220, 165);
		frames(t, 20, 0);
		assertTrue(GameSettings.getFlag(50, 4));
		assertTrue(GameSettings.isMenuActive());
	}

	@Test
	public void aFlagBuildsTheComboThatBanksIntoTheScore() {
		final TrackScreen t = play(0);
		put(t, 430, 165);
		t.addUnitVelocity(t.getState().slot, 6000, 0, 1024);
		frames(t, 10, 0);
		// The combo first builds in target while current stays 0, and after 60 more frames it has
		// been banked into current.
		assertTrue(t.getState().target > 0);
		assertEquals(0, t.getState().current);
		frames(t, 60, 0);
		assertTrue(t.getState().current > 0);
	}

	@Test
	public void theHudIsRepaintedWholeOnResumeAndItsSpanShowsTheFraction() {
		final TrackScreen t = play(0);
		final Image image = Image.createImage(176, 220);
		final int[] p = new int[1];
		t.paint(image.getGraphics());
		t.onResume(true);
		t.paint(image.getGraphics());
		image.getRGB(p, 0, 1, 20, 178, 1, 1);
		// Resuming with a redraw repaints the whole HUD, so this pixel shows the energy bar's
		// ground colour.
		assertEquals("the energy bar's ground", 1710618, p[0] & 0xFFFFFF);
		Lookup.setParamPair(15, "1", "50");
		// 1536 is 1.5 in units of 1024, so with 2 digits it gives the same text as parameters "1"
		// and "50".
		assertEquals(Lookup.getText(15), GameScreen.formatValue(1536, 2));
	}

	@Test
	public void aSpringLaunchesTheUnit() {
		final TrackScreen t = play(5);
		put(t, 1500, 165);
		frames(t, 4, 0);
		final FixedVec2 v = new FixedVec2();
		t.getVelocity(v);
		// y grows downward, so a velocity below -8000 is a strong upward launch.
		assertTrue(v.posY < -8000);
	}

	@Test
	public void theTimeLimitEndsInTheTimeUpScreen() throws Exception {
		final TrackScreen t = play(5);
		final Field left = GameScreen.class.getDeclaredField("timeLeft");
		left.setAccessible(true);
		// timeLeft is private to GameScreen, so it is set by reflection to a value small enough to
		// run out within 40 frames.
		left.setInt(t, 100);
		frames(t, 40, 0);
		assertEquals(4, t.getState().state);
		assertEquals(10, GameSettings.getScreen());
		// On time up, text 107 must read the same as text 251.
		assertEquals(Lookup.getText(107), Lookup.getText(251));
	}
}
