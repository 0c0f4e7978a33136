package unnamed;

/**
 * Fixed stacks of pre-made objects, one per pool index. obtain hands out the next free object and
 * release frees the most recently obtained one, so every pool must be used strictly last in,
 * first out.
 */
public final class ObjectPool {

	private static final Object[][] pools = new Object[8][];
	private static final int[] used = new int[8];

	public static void createPool(final int index, final Class type, final int count) {
		final Object[] pool = new Object[count];
		try {
			for (int i = 0; i < count; i++) {
				// Each type needs a public no-argument constructor. Any failure is rethrown with
				// only its message text, and the pool at index is left as it was.
				pool[i] = type.newInstance();
			}
		} catch (final Exception e) {
			throw new RuntimeException(e.toString());
		}
		pools[index] = pool;
		used[index] = 0;
	}

	public static Object obtain(final int index) {
		// Obtaining more than count objects without releases runs past the stack and throws. index
		// must be below 8 and its pool created.
		return pools[index][used[index]++];
	}

	public static void release(final int index) {
		used[index]--;
	}
}
