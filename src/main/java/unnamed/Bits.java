package unnamed;

public final class Bits {

	/**
	 * Number of set bits in v; for example 0b1011 gives 3.
	 */
	public static int count(int v) {
		int n = 0;
		while (v != 0) {
			// Clears the lowest set bit, so the loop runs once per set bit.
			v &= v - 1;
			n++;
		}
		return n;
	}
}
