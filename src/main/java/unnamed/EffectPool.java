package unnamed;

/**
 * Short-lived effects (impacts, sparks, pickup bursts) in effect space: world pixels with 10
 * fractional bits. The kinds are the rows of the effect table: frame id, lifetime in ticks,
 * gravity added to the vertical speed each tick, and the share of the spawn velocity kept
 * (1024 = all of it). A full pool ignores new effects.
 */
public final class EffectPool {

	private static final int MAX = 32;

	/** The tick fraction render blends by; 1024 while ticks run. */
	private static int timeStep = 1024;

	private final int table;
	private final int[] kind = new int[MAX];
	private final int[] age = new int[MAX];
	private final int[] x = new int[MAX];
	private final int[] y = new int[MAX];
	private final int[] lastX = new int[MAX];
	private final int[] lastY = new int[MAX];
	private final int[] vx = new int[MAX];
	private final int[] vy = new int[MAX];
	private int live;
	private final FixedVec2 at = new FixedVec2();

	public static void setTimeStep(final int step) {
		// Shared by every pool: render draws the last tick's position at 0 and the current one at
		// 1024.
		timeStep = step;
	}

	public EffectPool(final int id) {
		table = id;
	}

	public void spawn(final int id, final FixedVec2 pos) {
		add(id, pos.posX, pos.posY, 0, 0);
	}

	public void spawn(final int kind, final FixedVec2 pos, final FixedVec2 vel) {
		final int keep = Lookup.value(table, kind, 3);
		// keep is 1024-based: a keep of 512 halves the velocity, so a vx of 2048 spawns as 1024.
		add(kind, pos.posX, pos.posY, vel.posX * keep >> 10, vel.posY * keep >> 10);
	}

	private void add(final int k, final int px, final int py, final int sx, final int sy) {
		if (live == MAX) {
			return;
		}
		kind[live] = k;
		age[live] = 0;
		x[live] = lastX[live] = px;
		y[live] = lastY[live] = py;
		vx[live] = sx;
		vy[live] = sy;
		live++;
	}

	/**
	 * Advances every live effect one tick and drops those whose lifetime is up.
	 */
	public void step() {
		// Walks down so that remove, which moves the last live effect into slot i, only moves one
		// already stepped.
		for (int i = live; --i >= 0;) {
			// Lifetime counts steps after the spawn; with a lifetime of 1 the effect is dropped on
			// its first step, before it moves.
			if (++age[i] >= Lookup.value(table, kind[i], 1)) {
				remove(i);
				continue;
			}
			// The previous position is kept for render to blend from.
			lastX[i] = x[i];
			lastY[i] = y[i];
			vy[i] += Lookup.value(table, kind[i], 2);
			x[i] += vx[i];
			y[i] += vy[i];
		}
	}

	private void remove(final int i) {
		// Fills slot i with the last live effect; order is not kept.
		live--;
		kind[i] = kind[live];
		age[i] = age[live];
		x[i] = x[live];
		y[i] = y[live];
		lastX[i] = lastX[live];
		lastY[i] = lastY[live];
		vx[i] = vx[live];
		vy[i] = vy[live];
	}

	public void reset() {
		live = 0;
	}

	/**
	 * Draws each effect's frame centred on its position, blended from the last tick by the time
	 * step.
	 */
	public void render(final SpriteLayer layer) {
		for (int i = 0; i < live; i++) {
			final int frame = Lookup.value(table, kind[i], 0);
			final int[] f = Lookup.frame(frame);
			// Blends in effect space, then drops the 10 fractional bits and centres by half the
			// frame's width and height. With lastX 10240, x 12288 and a step of 512 this gives
			// 11264, pixel 11.
			at.posX = (lastX[i] + ((x[i] - lastX[i]) * timeStep >> 10) >> 10) - (f[0] >> 1);
			at.posY = (lastY[i] + ((y[i] - lastY[i]) * timeStep >> 10) >> 10) - (f[1] >> 1);
			layer.drawFrame(frame, at);
		}
	}
}
