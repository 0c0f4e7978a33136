package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws sprite frames, by global frame id, into the Graphics that paint binds (world pixels).
 * Between begin and end the draws are queued per sub-layer and drawn at end, the sub-layers in
 * the order table 131 lists them (back to front); outside a batch they are drawn at once.
 *
 * A draw is a frame placed by the middle of its left edge and turned along a 1024-length
 * direction; drawFrame is the unturned case placed by its top-left corner.
 */
public final class SpriteLayer {

	/** Ints per queued draw: frame, x, y, direction x, direction y. */
	private static final int STRIDE = 5;

	private Graphics g;
	private int[] order;
	private int[][] queues;
	private int[] sizes;
	private int current;
	private boolean batching;

	public void load(final int id) {
		final int n = Lookup.count(id);
		order = new int[n];
		int layers = 1;
		for (int i = 0; i < n; i++) {
			// Each entry is a sub-layer index. There is one queue per index up to the largest, and
			// always at least one, so select(0) works on an empty table.
			order[i] = Lookup.value(id, i, 0);
			layers = Math.max(layers, order[i] + 1);
		}
		// Each queue starts with room for 16 draws.
		queues = new int[layers][STRIDE * 16];
		sizes = new int[layers];
		current = 0;
	}

	public void paint(final Graphics g) {
		// draw uses this Graphics, so paint must run before the first draw outside a batch and
		// before the first end.
		this.g = g;
	}

	public void select(final int layer) {
		current = layer;
	}

	public void begin() {
		batching = true;
	}

	public void end() {
		batching = false;
		for (int i = 0; i < order.length; i++) {
			final int[] q = queues[order[i]];
			final int n = sizes[order[i]];
			for (int p = 0; p < n; p += STRIDE) {
				draw(q[p], q[p + 1], q[p + 2], q[p + 3], q[p + 4]);
			}
		}
		// Draws queued on a sub-layer the table does not list are dropped here. The grown queues
		// are kept for the next batch.
		Lookup.fill(sizes, 0);
	}

	public void drawFrame(final int frame, final FixedVec2 pos) {
		// draw centres the frame vertically on y, so adding half the frame height puts pos at the
		// top-left corner.
		put(frame, pos.posX, pos.posY + (Lookup.frame(frame)[1] >> 1), 1024, 0);
	}

	public void drawFrameBetween(final int frame, final FixedVec2 dir, final FixedVec2 origin) {
		put(frame, origin.posX, origin.posY, dir.posX, dir.posY);
	}

	private void put(final int frame, final int x, final int y, final int dx, final int dy) {
		if (!batching) {
			draw(frame, x, y, dx, dy);
			return;
		}
		int[] q = queues[current];
		final int n = sizes[current];
		// A full queue doubles, keeping the n ints already queued.
		if (n + STRIDE > q.length) {
			final int[] grown = new int[q.length * 2];
			System.arraycopy(q, 0, grown, 0, n);
			queues[current] = q = grown;
		}
		q[n] = frame;
		q[n + 1] = x;
		q[n + 2] = y;
		q[n + 3] = dx;
		q[n + 4] = dy;
		sizes[current] = n + STRIDE;
	}

	/**
	 * A blank frame of the frame's size and colour: a rectangle when unturned, else two triangles.
	 */
	private void draw(final int frame, final int x, final int y, final int dx, final int dy) {
		final int[] f = Lookup.frame(frame);
		final int w = f[0];
		final int h = f[1];
		// Only the low 24 bits are the RGB colour.
		g.setColor(f[2] & 0xFFFFFF);
		if (dx == 1024 && dy == 0) {
			g.fillRect(x, y - (h >> 1), w, h);
			return;
		}
		// Along the direction by w, across it (dx, dy turned a quarter) by h, centred on the line;
		// the centre line keeps a thin frame visible.
		final int ax = dx * w >> 10, ay = dy * w >> 10;
		// Take direction (0, 1024), straight down, with w 20 and h 10. The along step is (0, 20)
		// and the across step (-10, 0), so the frame spans 5 pixels each side of x.
		final int cx = -dy * h >> 10, cy = dx * h >> 10;
		final int x0 = x - (cx >> 1), y0 = y - (cy >> 1);
		final int x1 = x0 + cx, y1 = y0 + cy;
		g.fillTriangle(x0, y0, x0 + ax, y0 + ay, x1 + ax, y1 + ay);
		g.fillTriangle(x0, y0, x1 + ax, y1 + ay, x1, y1);
		g.drawLine(x, y, x + ax, y + ay);
	}
}
