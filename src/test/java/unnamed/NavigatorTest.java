package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorTest {

	private static final int PX = 1365;

	@BeforeClass
	public static void setUp() {
		Midp.init();
	}

	/** The ground placement table of level 0's world. */
	private static int ground() {
		// Column 1 of level 0's row in table 323 is its world, and column 1 of that world's row in
		// table 322 is the ground.
		return Lookup.value(322, Lookup.value(323, 0, 1), 1);
	}

	/** Left, top, right, bottom in pixels of row r of a placement table. */
	private static int[] box(final int map, final int r) {
		final int tile = Lookup.value(95, Lookup.value(map, r, 0), 0);
		final int left = Lookup.value(map, r, 1);
		final int bottom = Lookup.value(map, r, 2);
		// The top is the bottom minus rows * 12 and the right is the left plus columns * 12. For
		// example, a 2 x 2 block with left 24 and bottom 60 spans 24 to 48 and 36 to 60.
		return new int[] { left, bottom - Lookup.count(tile) * 12, left + Lookup.getWidth(tile) * 12, bottom };
	}

	@Test
	public void blocksPushPointsBackAndGiveTheGroundBelow() {
		final Navigator n = new Navigator(false);
		n.configure(ground(), 32, 32 * PX, 95, 0, 1, false, true);
		final int[] b = box(ground(), 0);
		final int x = (b[0] + b[2]) / 2 * PX;
		final int top = b[1] * PX;
		final FixedVec2 pos = new FixedVec2(x, top + 3000);
		// A negative result means a hit. The point is pushed back to within 100 units above the
		// top, with x unchanged.
		assertTrue(n.step(pos, new FixedVec2(x, top - 3000), null, 1024, null) < 0);
		assertEquals(x, pos.posX);
		assertTrue(pos.posY <= top && pos.posY > top - 100);
		final FixedVec2 clear = new FixedVec2(x, top - 5000);
		// A path that stays above the ground returns 0, and the point is not moved.
		assertEquals(0, n.step(clear, new FixedVec2(x, top - 9000), null, 1024, null));
		assertEquals(top, n.nearest(x, top - 50 * PX));
		// Below the block's bottom there is no ground, so nearest gives Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, n.nearest(x, b[3] * PX + PX));
	}

	@Test
	public void aPointTurnedIntoTheGroundGoesBackOutOfItsTop() {
		final Navigator n = new Navigator(false);
		n.configure(ground(), 32, 32 * PX, 95, 0, 1, false, true);
		final int[] b = box(ground(), 0);
		final int x = (b[0] + b[2]) / 2 * PX;
		final int top = b[1] * PX;
		// A swinger's point turned 5 pixels into the 24 pixel ground, then driven 10 pixels down.
		final FixedVec2 pos = new FixedVec2(x, top + 15 * PX);
		assertTrue(n.step(pos, new FixedVec2(x, top + 5 * PX), null, 1024, null) < 0);
		assertTrue(pos.posY <= top && pos.posY > top - 100);
	}

	@Test
	public void pointsSlideOverTheJoinOfTwoBlocks() {
		final Navigator n = new Navigator(false);
		final int map = ground();
		n.configure(map, 32, 32 * PX, 95, 0, 1, false, true);
		int r = 0;
		// Finds the first two rows that meet edge to edge at the same top. If no pair exists,
		// reading past the last row throws.
		while (box(map, r)[2] != box(map, r + 1)[0] || box(map, r)[1] != box(map, r + 1)[1]) {
			r++;
		}
		final int join = box(map, r)[2] * PX;
		final int top = box(map, r)[1] * PX;
		// Coming from just inside the first block's top, the point must not catch on the join.
		final FixedVec2 pos = new FixedVec2(join + 3000, top + 350);
		assertTrue(n.step(pos, new FixedVec2(join - 100, top + 50), null, 1024, null) < 0);
		assertEquals(join + 3000, pos.posX);
		assertTrue(pos.posY <= top);
	}

	@Test
	public void theMovingOutlineStopsFastPointsButNotItsOwner() {
		final Navigator n = new Navigator(false);
		final int[] owner = new int[3];
		// The outline is four x, y pairs: a box 20000 wide and 1000 thick. The owner array marks
		// the unit the outline belongs to.
		n.setPoints(new int[] { 0, 0, 20000, 0, 20000, 1000, 0, 1000 }, 4, owner);
		// A point that goes right through the thin outline in one step stops on top of it.
		final FixedVec2 pos = new FixedVec2(10000, 8000);
		assertTrue(n.step(pos, new FixedVec2(10000, -5000), null, 1024, new int[3]) < -64);
		assertTrue(pos.posY <= 0 && pos.posY > -100);
		final FixedVec2 own = new FixedVec2(10000, 500);
		// A step passed the outline's own owner array ignores the outline, so the point is not
		// moved.
		assertEquals(0, n.step(own, new FixedVec2(10000, -500), null, 1024, owner));
		assertEquals(500, own.posY);
		assertEquals(0, n.nearest(10000, -3000));
		// With null points the outline is gone, so nearest finds nothing.
		n.setPoints(null, 0, owner);
		assertEquals(Integer.MIN_VALUE, n.nearest(10000, -3000));
	}
}
