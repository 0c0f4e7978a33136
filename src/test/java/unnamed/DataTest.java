/*
 * Checks, through Lookup queries alone, that the tables loaded by Midp.init have the shapes the
 * game reads. Three helpers do the checking: table asserts that an id exists and has an exact or
 * minimum width, sortedBy asserts that one column never decreases down the rows, and frames
 * asserts that each id in column 0 has an entry in Lookup.frames. The first test walks each row of
 * table 323 and the row of table 322 that it names. The other tests cover the placement tables per
 * world and the tables that every level shares.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data is whole: every id a table names exists with the columns its readers use, and rows
 * are sorted where the code scans them in order.
 */
public class DataTest {

	@BeforeClass
	public static void setUp() {
		// Midp.init returns at once after its first successful call, so several classes can call
		// it and the setup runs only once.
		Midp.init();
	}

	/** Table id exists (or is -1 where allowed) with cols columns, or at least cols when atLeast. */
	private static void table(final int id, final int cols, final boolean atLeast, final String what) {
		// Existence is asserted before the width is read, so a missing table fails with a message
		// that names its id.
		assertTrue(what + " " + id, Lookup.exists(id));
		final int w = Lookup.getWidth(id);
		// With atLeast a wider table also passes, so cols 3 accepts a width of 5; without it only
		// a width of exactly 3 passes.
		assertTrue(what + " " + id + " has " + w + " columns", atLeast ? w >= cols : w == cols);
	}

	private static void sortedBy(final int id, final int col, final String what) {
		// Starting at row 1 compares each row with the one before it; a table with zero or one row
		// has no pairs and passes.
		for (int r = 1; r < Lookup.count(id); r++) {
			// Equal neighbours pass, so the order required is non-decreasing, not strictly rising.
			assertTrue(what + " " + id + " row " + r, Lookup.get(id, r - 1, col) <= Lookup.get(id, r, col));
		}
	}

	private static void frames(final int id) {
		for (int r = 0; r < Lookup.count(id); r++) {
			// The key is boxed because Lookup.frames is queried with an Integer; a null result
			// means that row names a frame with no data.
			assertNotNull("frame " + Lookup.get(id, r, 0), Lookup.frames.get(new Integer(Lookup.get(id, r, 0))));
		}
	}

	@Test
	public void everyLevelNamesWholeTables() {
		final int levels = Lookup.count(323);
		assertTrue(levels >= 6);
		table(323, 24, false, "levels");
		for (int l = 0; l < levels; l++) {
			// The result is dropped; this step passes as long as reading the level's name text
			// does not throw.
			Lookup.getText(Lookup.get(323, l, 0));
			final int world = Lookup.get(323, l, 1);
			table(Lookup.get(323, l, 2), 3, true, "grade");
			// Indexed by the column of the level row; only entries 3 to 8 are read. Columns 7 and
			// 8 only need a minimum width, so column 7 needs at least 1 column and column 4 needs
			// exactly 6.
			final int[] cols = { 0, 0, 0, 3, 6, 5, 5, 1, 3, -1 };
			for (int c = 3; c <= 8; c++) {
				final int id = Lookup.get(323, l, c);
				// A negative id means the level has no table in that column, so it is skipped.
				if (id >= 0) {
					table(id, cols[c], c >= 7, "level " + l + " column " + c);
				}
			}
			assertEquals("attack units", -1, Lookup.get(323, l, 9));
			for (int c = 3; c <= 5; c++) {
				final int id = Lookup.get(323, l, c);
				if (id >= 0) {
					sortedBy(id, 1, "x or left");
				}
			}
			final int obstacles = Lookup.get(323, l, 4);
			// Putting obstacles >= 0 in the loop condition skips levels without an obstacle table
			// without a separate if.
			for (int r = 0; obstacles >= 0 && r < Lookup.count(obstacles); r++) {
				final int hint = Lookup.get(obstacles, r, 3);
				// The hint in column 3 must be below 64, must not be 0 or 2, and must be a valid
				// row index of table 183.
				assertTrue("hint " + hint, hint < 64 && hint != 0 && hint != 2 && hint < Lookup.count(183));
			}
			if (Lookup.get(323, l, 3) >= 0) {
				frames(Lookup.get(323, l, 3));
			}
			// Column 1 of the level row picks a row of table 322, and column 0 of that row names
			// the sky table.
			table(Lookup.get(322, world, 0), 2, true, "sky");
			for (int c = 1; c <= 2; c++) {
				final int map = Lookup.get(322, world, c);
				table(map, 3, true, "placement");
				sortedBy(map, 1, "placement");
				for (int r = 0; r < Lookup.count(map); r++) {
					// Column 0 of each placement row indexes table 95, whose column 0 must name an
					// existing table (the block's tiles).
					assertTrue(Lookup.exists(Lookup.get(95, Lookup.get(map, r, 0), 0)));
				}
			}
			for (int c = 3; c <= 6; c++) {
				final int id = Lookup.get(322, world, c);
				if (id >= 0) {
					// Column 5 must be exactly 5 wide and is the only one of these columns that
					// does not have to be sorted.
					table(id, c == 5 ? 5 : 3, false, "world " + world + " column " + c);
					if (c != 5) {
						sortedBy(id, 1, "row");
					}
				}
			}
		}
	}

	@Test
	public void noColumnOfGroundHoldsMoreThanTwelveBlocks() {
		for (int w = 0; w < Lookup.count(322); w++) {
			final int map = Lookup.get(322, w, 1);
			// Samples x from 0 to 3999 in 12 px steps. A row covers x when its left edge is at or
			// before x and its right edge, left plus the tile width times 12, is past x; a 3 tile
			// block with left 24 covers 24 to 59.
			for (int x = 0; x < 4000; x += 12) {
				int n = 0;
				for (int r = 0; r < Lookup.count(map); r++) {
					final int left = Lookup.get(map, r, 1);
					final int tiles = Lookup.getWidth(Lookup.get(95, Lookup.get(map, r, 0), 0));
					if (left <= x && left + tiles * 12 > x) {
						n++;
					}
				}
				assertTrue(n <= 12);
			}
		}
	}

	@Test
	public void theSharedTablesHoldTheRowsTheCodeReads() {
		table(177, 13, false, "unit kinds");
		// The count is pinned to 6 because the loop below reads rows 0 to 5.
		assertEquals(6, Lookup.count(177));
		table(178, 10, false, "attach pairs");
		table(176, 8, false, "tricks");
		assertTrue(Lookup.count(176) >= 10);
		assertTrue(Lookup.count(327) >= 9 && Lookup.count(175) >= 15 && Lookup.count(183) >= 24);
		assertTrue(Lookup.count(324) >= 13 && Lookup.count(179) >= 4);
		for (int u = 0; u < 6; u++) {
			assertTrue(Lookup.exists(Lookup.get(177, u, 0)));
			// Column 12 of each unit kind, and column 2 of each row of table 340 below, must be a
			// row index inside table 36.
			assertTrue(Lookup.get(177, u, 12) < Lookup.count(36));
		}
		for (int r = 0; r < Lookup.count(340); r++) {
			assertTrue(Lookup.get(340, r, 2) < Lookup.count(36));
		}
		final byte[] anim = Lookup.bytes(137);
		// The byte table is read in groups of 4, and bytes 2 and 3 of each group must be nonzero.
		for (int i = 0; i < anim.length; i += 4) {
			assertTrue(anim[i + 2] != 0 && anim[i + 3] != 0);
		}
		for (int r = 0; r < Lookup.count(325); r++) {
			// Each row of 325 holds its own index in column 0, and that index must also appear in
			// column 0 of table 326.
			assertEquals(r, Lookup.get(325, r, 0));
			assertTrue(Lookup.findRow(326, 0, r) >= 0);
		}
		for (int r = 0; r < Lookup.count(324); r++) {
			Lookup.getText(Lookup.get(324, r, 0));
			Lookup.getText(Lookup.get(324, r, 1));
		}
		for (int r = 0; r < Lookup.count(183); r++) {
			Lookup.getText(Lookup.get(183, r, 0));
		}
		for (int r = 0; r < Lookup.count(175); r++) {
			Lookup.getText(Lookup.get(175, r, 0));
		}
	}
}
