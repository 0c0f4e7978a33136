/*
 * Plays levels by calling TrackScreen directly, without menus. play sets the private chosenLevel
 * by reflection and starts the level, frames holds a key while calling update n times, unit reads
 * the private vehicles array, and lowest finds a unit's lowest point. The tests check a hard
 * landing and rest, the walker's jump, driving the roller and leaving it, a breakdown ending the
 * run, and the goal window.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Levels played through TrackScreen: level 0 starts in a roller (slot 0), with the walker
 * after it (slot 1); level 4 has a goal window.
 */
public class VehicleTest {

	private static final int PX = 1365;

	private static TrackScreen play(final int level) throws Exception {
		Midp.init();
		final TrackScreen t = new TrackScreen();
		t.init();
		final Field chosen = GameScreen.class.getDeclaredField("chosenLevel");
		chosen.setAccessible(true);
		// The level is set directly because startLevel is called here without going through the
		// map.
		chosen.setInt(t, level);
		t.startLevel(false);
		frames(t, 1, GraphicsUtil.KEY_FIRE);
		return t;
	}

	private static void frames(final TrackScreen t, final int n, final int key) {
		GraphicsUtil.keyEvent(key, true);
		for (int i = 0; i < n; i++) {
			GraphicsUtil.nextFrame();
			// Only update runs each frame; nothing processes the menus, unlike JobsTest.
			t.update();
		}
		GraphicsUtil.keyEvent(key, false);
	}

	private static Vehicle unit(final TrackScreen t, final int slot) throws Exception {
		final Field f = TrackScreen.class.getDeclaredField("vehicles");
		f.setAccessible(true);
		return ((Vehicle[]) f.get(t))[slot];
	}

	private static int lowest(final Vehicle v) {
		final FixedVec2 p = new FixedVec2();
		// y grows downward, so the largest y is the lowest point; a unit with no points returns
		// Integer.MIN_VALUE.
		int y = Integer.MIN_VALUE;
		for (int i = 0; i < v.pointCount(); i++) {
			v.readPoint(i, p);
			y = Math.max(y, p.posY);
		}
		return y;
	}

	/** Leaves the roller and puts the walker at x on the ground, still. */
	private static Vehicle walkerAt(final TrackScreen t, final int x) throws Exception {
		t.exitUnit(t.getState(), 0, 0);
		assertEquals(0, t.getState().mode);
		// After leaving the roller, the current index is the walker, which is placed at y 160 px.
		t.setUnitPosition(t.currentIndex, new FixedVec2(x * PX, 160 * PX));
		return unit(t, t.currentIndex);
	}

	@Test
	public void aBodyFallsMarksItsHardLandingAndRests() throws Exception {
		final TrackScreen t = play(0);
		final Vehicle roller = unit(t, 0);
		final int x = roller.anchor.posX;
		// nearest gives the ground surface below the roller's anchor, which the drop height and
		// the resting check are measured from.
		final int ground = t.nav[0].nearest(x, roller.anchor.posY);
		t.setUnitPosition(0, new FixedVec2(x, ground - 80 * PX));
		boolean marked = false;
		int force = 0;
		for (int i = 0; i < 60; i++) {
			// The tick is advanced by hand because stepPhysics is called without update.
			t.tick++;
			t.stepPhysics();
			force = Math.max(force, roller.impact());
			for (int p = 0; p < roller.pointCount(); p++) {
				// A flag of 1 on any point counts as the mark of a hard landing.
				marked |= roller.flagsFor(0)[p] == 1;
			}
		}
		assertTrue(marked);
		// Dropped 80 pixels, it lands at about 8000 a tick.
		assertTrue(force > 6000);
		assertEquals(1, roller.stateBytes[2]);
		assertTrue(roller.speedLength() < 100);
		// At rest, the lowest point must lie on the ground, less than one pixel above it.
		assertTrue(lowest(roller) <= ground && lowest(roller) > ground - PX);
	}

	@Test
	public void theWalkerJumpsOverABlock() throws Exception {
		final TrackScreen t = play(0);
		final Vehicle walker = walkerAt(t, 250);
		// Ten idle frames let the walker settle before the jump is pressed.
		frames(t, 10, 0);
		final int start = walker.anchor.posY;
		int top = start;
		frames(t, 1, GraphicsUtil.KEY_FIRE);
		for (int i = 0; i < 20; i++) {
			frames(t, 1, 0);
			top = Math.min(top, walker.anchor.posY);
		}
		// The rise is measured from the settled height and must exceed 24 px, the height of a
		// block.
		assertTrue(start - top > 24 * PX);
	}

	@Test
	public void thrustDrivesTheRollerAndLeavingPutsTheWalkerOnIt() throws Exception {
		final TrackScreen t = play(0);
		assertEquals(1, t.getState().mode);
		final Vehicle roller = unit(t, 0);
		final int x = roller.anchor.posX;
		frames(t, 60, GraphicsUtil.KEY_RIGHT);
		assertTrue(t.getSpeed() > 8000);
		// Sixty frames of right thrust must reach a speed above 8000 and carry the roller more
		// than 200 px.
		assertTrue(roller.anchor.posX > x + 200 * PX);
		t.exitUnit(t.getState(), 0, 0);
		assertEquals(0, t.getState().mode);
		final Vehicle walker = unit(t, t.currentIndex);
		assertTrue(Math.abs(walker.anchor.posX - roller.anchor.posX) < 10 * PX);
		// On leaving, the walker appears within 10 px of the roller horizontally and above it,
		// keeping the speed.
		assertTrue(walker.anchor.posY < roller.anchor.posY);
		assertTrue(t.getSpeed() > 8000);
	}

	@Test
	public void theBreakdownOfThePlayersUnitEndsTheRun() throws Exception {
		final TrackScreen t = play(0);
		t.resetPlayer(0);
		frames(t, 30, 0);
		// No score yet after 30 frames; 15 more bring it to 20.
		assertEquals(0, t.getState().score);
		// Broken down after 48 ticks, the roller ends the run: the respawn hover holds the ticks.
		frames(t, 15, 0);
		assertEquals(20, t.getState().score);
		final int tick = t.tick;
		frames(t, 5, 0);
		// The tick no longer advances once the run has ended.
		assertEquals(tick, t.tick);
	}

	@Test
	public void aWalkerThatStopsEndsItsRunAndWinsInTheGoalWindow() throws Exception {
		TrackScreen t = play(4);
		// Stopping at x 1760 is inside level 4's goal window and wins; stopping at 1500 ends the
		// run unfinished with a score of 20.
		walkerAt(t, 1760);
		frames(t, 60, 0);
		assertEquals(1, t.getState().state);
		assertTrue(t.getState().finished);
		t = play(4);
		walkerAt(t, 1500);
		frames(t, 60, 0);
		assertFalse(t.getState().finished);
		assertEquals(20, t.getState().score);
	}
}
