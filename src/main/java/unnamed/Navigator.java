package unnamed;

public final class Navigator {

	public Navigator(final boolean flag) {
	}

	public void configure(final int map, final int flags, final int step, final int blocks, final int idCol,
			final int shapeCol, final boolean e, final boolean f) {
	}

	public int step(final FixedVec2 pos, final FixedVec2 from, final FixedVec2 normal, final int k, final int[] cache) {
		return 0;
	}

	public int nearest(final int x, final int y) {
		return Integer.MIN_VALUE;
	}

	public void setPoints(final int[] xy, final int count, final int[] owner) {
	}
}
