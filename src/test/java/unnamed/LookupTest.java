/*
 * Checks Lookup's table reads, flat views, lookups that miss, text parameters, bit sets and
 * rectangle union, using the data loaded once by Midp.init.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class LookupTest {

	@BeforeClass
	public static void setUp() {
		Midp.init();
	}

	@Test
	public void tablesReadByRowAndColumnAndAsFlatRows() {
		assertEquals(3, Lookup.getWidth(36));
		assertEquals(3, Lookup.get(36, 5, 0));
		final int[] flat = Lookup.ints(36);
		assertEquals(Lookup.count(36) * 3, flat.length);
		// Flat arrays are row-major: row 6, column 1 of a 3 wide table is at 6 * 3 + 1 = 19, and
		// row 3, column 5 of the 8 wide table 176 is at 29.
		assertEquals(Lookup.get(36, 6, 1), flat[6 * 3 + 1]);
		assertEquals(Lookup.get(176, 3, 5), Lookup.shorts(176)[3 * 8 + 5]);
		// A key that is not found gives -1 from both findRow and lookup.
		assertEquals(-1, Lookup.findRow(325, 0, 12345));
		assertEquals(-1, Lookup.lookup(325, 0, 12345, 3));
		try {
			Lookup.get(36, Lookup.count(36), 0);
			fail("a row past the end must not read another row");
		} catch (final ArrayIndexOutOfBoundsException e) {
			// expected
		}
	}

	@Test
	public void textsTakeTheirParameters() {
		// 65300 ms is 65.3 s, shown as minutes, two-digit seconds and tenths.
		assertEquals("1:05.3", GameScreen.formatTime(65300));
		Lookup.setParamPair(4, "2", "7");
		assertEquals("2/7", Lookup.getText(4));
		Lookup.setParam(11, "40");
		assertTrue(Lookup.getText(11).indexOf("40") >= 0);
	}

	@Test
	public void bitSetsAndRectangles() {
		final int[] bits = Lookup.newBitSet(64, false);
		Lookup.setBit(bits, 40, true);
		assertTrue(Lookup.getBit(bits, 40));
		// Bit 40 lands in word 1 at bit 8, so word 0 stays 0.
		assertEquals(0, bits[0]);
		final int[] r = new int[4];
		Lookup.resetRect(r);
		Lookup.includeRect(r, new int[] { 10, 20, 30, 40 });
		Lookup.includeRect(r, new int[] { 0, 25, 15, 50 });
		// r is left, top, right, bottom; the union takes the smaller left and top (0, 20) and the
		// larger right and bottom (30, 50).
		assertEquals(0, r[0]);
		assertEquals(20, r[1]);
		assertEquals(30, r[2]);
		assertEquals(50, r[3]);
	}
}
