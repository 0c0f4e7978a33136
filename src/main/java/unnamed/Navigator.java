package unnamed;

/**
 * Collision surfaces in world fixed point. configure builds the static ones from a world's
 * placement table (block number, x, y in pixels): each block of table 95 is solid inside one convex
 * outline, its whole box unless column shapeCol of its row names a table of corners (x, y in pixels
 * from the block's top-left corner, in order round it); a corner table with no rows makes the block
 * not solid. setPoints gives the one moving outline, the points a body publishes.
 *
 * A point that moves into an outline is pushed back out through the side it came in by, or else the
 * side nearest where its move began. A side that other blocks cover pushes nothing, so points slide
 * over the joins of a row of blocks.
 */
public final class Navigator {

	/** Pixels to world fixed point, as TrackScreen.toFixed. */
	private static final int PX = 1365;

	private static final FixedVec2 normal = new FixedVec2();

	private final Outlines blocks = new Outlines();
	private final Outlines moving = new Outlines();
	private int[] owner;

	public Navigator(final boolean flag) {
	}

	/**
	 * Bit 32 of flags: the row's y is the block's bottom edge, as TileMap.loadTiles. step, e and f
	 * are not needed by outlines.
	 */
	public void configure(final int map, final int flags, final int step, final int table, final int idCol,
			final int shapeCol, final boolean e, final boolean f) {
		moving.setSize(0, 0);
		owner = null;
		if (map < 0) {
			blocks.setSize(0, 0);
			return;
		}
		final int rows = Lookup.count(map);
		// A table without the shape column makes every block its whole box.
		final boolean shaped = Lookup.getWidth(table) > shapeCol;
		int outlines = 0;
		int corners = 0;
		// Pass 0 only counts outlines and corners so the arrays are sized once. Both passes must
		// skip the same rows.
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < rows; r++) {
				final int item = Lookup.value(map, r, 0);
				final int tile = Lookup.value(table, item, idCol);
				final int shape = shaped ? Lookup.value(table, item, shapeCol) : -1;
				final int n = shape < 0 ? 4 : Lookup.count(shape);
				if (tile < 0 || n < 3) {
					continue;
				}
				if (pass == 0) {
					outlines++;
					corners += n;
					continue;
				}
				// Tile blocks are 12 pixels a tile.
				final int w = Lookup.getWidth(tile) * 12;
				final int h = Lookup.count(tile) * 12;
				final int left = Lookup.value(map, r, 1);
				final int top = Lookup.value(map, r, 2) - ((flags & 32) != 0 ? h : 0);
				for (int i = 0; i < n; i++) {
					// With no shape table the box corners go (0,0), (w,0), (w,h), (0,h).
					final int x = shape < 0 ? (i == 1 || i == 2 ? w : 0) : Lookup.value(shape, i, 0);
					final int y = shape < 0 ? (i >= 2 ? h : 0) : Lookup.value(shape, i, 1);
					blocks.corner((left + x) * PX, (top + y) * PX);
				}
				blocks.close();
			}
			if (pass == 0) {
				blocks.setSize(outlines, corners);
			}
		}
		// Runs after every outline is built, so each side is tested against all its neighbours.
		blocks.markCovered();
	}

	/**
	 * Moves pos out of the surfaces, coming from from, and returns 0, or a negative number when it
	 * pushed the point back: -1 less the depth (scaled by k / 1024) over 32. The moving outline is
	 * skipped for the body that published it (body is the owner array it gave setPoints).
	 */
	public int step(final FixedVec2 pos, final FixedVec2 from, final FixedVec2 out, final int k, final int[] body) {
		int depth = blocks.push(pos, from);
		// Compared by reference, so only the very array given to setPoints skips the moving
		// outline.
		if (owner == null || body != owner) {
			depth += moving.push(pos, from);
		}
		// k / 1024 and then / 32 is one shift by 15. For example, depth 2048 with k 1024 gives -1
		// - 64 = -65.
		return depth == 0 ? 0 : -1 - (int) ((long) depth * k >> 15);
	}

	/**
	 * The y of the surface first met going down from (x, y): the top of the outline holding the
	 * point, or of the nearest one below it; Integer.MIN_VALUE when there is none.
	 */
	public int nearest(final int x, final int y) {
		final int a = blocks.top(x, y);
		final int b = moving.top(x, y);
		final int best = a < b ? a : b;
		return best == Integer.MAX_VALUE ? Integer.MIN_VALUE : best;
	}

	/**
	 * The moving outline: count (x, y) pairs of xy, in order round it; fewer than three clear it.
	 */
	public void setPoints(final int[] xy, final int count, final int[] owner) {
		// The owner is kept even when the outline is cleared.
		this.owner = owner;
		if (count < 3) {
			moving.setSize(0, 0);
			return;
		}
		moving.setSize(1, count);
		for (int i = 0; i < count; i++) {
			moving.corner(xy[2 * i], xy[2 * i + 1]);
		}
		moving.close();
	}

	/**
	 * Convex outlines in flat arrays. Side i runs from corner i to the next corner of its outline;
	 * n is its outward normal (length 1024) and c its offset, so n.p - c is a point's signed
	 * distance, below 0 inside.
	 */
	private static final class Outlines {

		/** Two pixels: how far past a side the cover test looks. */
		private static final int OUT = 2 * PX;

		private int count;
		private int used;
		private int[] first = new int[1];
		private int[] box = new int[0];
		private int[] x = new int[0];
		private int[] y = new int[0];
		private int[] nx = new int[0];
		private int[] ny = new int[0];
		private int[] c = new int[0];
		private boolean[] covered = new boolean[0];

		/** Empties the set and makes room for that many outlines and corners. */
		void setSize(final int outlines, final int corners) {
			count = 0;
			used = 0;
			// first needs one more entry than there are outlines. Arrays only grow, and first[0]
			// stays 0, where the first outline's corners start.
			if (first.length <= outlines) {
				first = new int[outlines + 1];
				box = new int[outlines * 4];
			}
			if (x.length < corners) {
				x = new int[corners];
				y = new int[corners];
				nx = new int[corners];
				ny = new int[corners];
				c = new int[corners];
				covered = new boolean[corners];
			}
		}

		/**
		 * There is no room check; setSize must have made space for every corner.
		 */
		void corner(final int px, final int py) {
			x[used] = px;
			y[used] = py;
			covered[used] = false;
			used++;
		}

		/** Ends the outline whose corners were given since the last one. */
		void close() {
			final int a = first[count];
			final int b = used;
			long area = 0;
			final int o = count * 4;
			box[o] = box[o + 1] = Integer.MAX_VALUE;
			box[o + 2] = box[o + 3] = Integer.MIN_VALUE;
			for (int i = a; i < b; i++) {
				final int j = i + 1 < b ? i + 1 : a;
				area += (long) x[i] * y[j] - (long) x[j] * y[i];
				box[o] = Math.min(box[o], x[i]);
				box[o + 1] = Math.min(box[o + 1], y[i]);
				box[o + 2] = Math.max(box[o + 2], x[i]);
				box[o + 3] = Math.max(box[o + 3], y[i]);
			}
			// Corners may go round either way; the normals are turned to point out.
			final int sign = area < 0 ? -1 : 1;
			for (int i = a; i < b; i++) {
				final int j = i + 1 < b ? i + 1 : a;
				int dx = x[j] - x[i];
				int dy = y[j] - y[i];
				// Halving both keeps the side's direction while bringing its length within 2^20.
				while (Math.abs(dx) > 1 << 20 || Math.abs(dy) > 1 << 20) {
					dx >>= 1;
					dy >>= 1;
				}
				normal.setXY(sign * dy, -sign * dx);
				normal.normalize();
				nx[i] = normal.posX;
				ny[i] = normal.posY;
				// Shifted by 10 because the normal has length 1024, which keeps c in world units.
				c[i] = (int) ((long) nx[i] * x[i] + (long) ny[i] * y[i] >> 10);
			}
			count++;
			first[count] = used;
		}

		private int side(final int i, final int px, final int py) {
			return (int) (((long) nx[i] * px + (long) ny[i] * py >> 10) - c[i]);
		}

		private boolean inside(final int p, final int px, final int py) {
			final int o = p * 4;
			// Points on the box edge, or on a side, count as outside.
			if (px <= box[o] || px >= box[o + 2] || py <= box[o + 1] || py >= box[o + 3]) {
				return false;
			}
			for (int i = first[p]; i < first[p + 1]; i++) {
				if (side(i, px, py) >= 0) {
					return false;
				}
			}
			return true;
		}

		/** Marks the sides whose outer edge lies inside other outlines at 1/8, 1/2 and 7/8 along. */
		void markCovered() {
			for (int p = 0; p < count; p++) {
				final int a = first[p];
				final int b = first[p + 1];
				for (int i = a; i < b; i++) {
					final int j = i + 1 < b ? i + 1 : a;
					boolean all = true;
					// Samples at s = 1, 4 and 7 eighths, each OUT beyond the side. A side is
					// covered only when all three lie inside other outlines, and covered sides
					// never push.
					for (int s = 1; s < 8 && all; s += 3) {
						final int sx = x[i] + (int) ((long) (x[j] - x[i]) * s >> 3) + (nx[i] * OUT >> 10);
						final int sy = y[i] + (int) ((long) (y[j] - y[i]) * s >> 3) + (ny[i] * OUT >> 10);
						boolean in = false;
						for (int q = 0; q < count && !in; q++) {
							in = q != p && inside(q, sx, sy);
						}
						all = in;
					}
					covered[i] = all;
				}
			}
		}

		/** Pushes pos out of every outline the move from from reaches; returns the depth moved. */
		int push(final FixedVec2 pos, final FixedVec2 from) {
			int total = 0;
			for (int p = 0; p < count; p++) {
				final int o = p * 4;
				if (Math.max(pos.posX, from.posX) < box[o] || Math.min(pos.posX, from.posX) > box[o + 2]
						|| Math.max(pos.posY, from.posY) < box[o + 1] || Math.min(pos.posY, from.posY) > box[o + 3]) {
					continue;
				}
				// Clips the move against each side: it enters at the latest entry and leaves at the
				// earliest exit (1024 = the whole move).
				long enter = -1;
				long leave = 1024;
				long entryAt = -1;
				int entry = -1;
				int nearest = -1;
				int least = Integer.MAX_VALUE;
				boolean in = true;
				boolean apart = false;
				for (int i = first[p]; i < first[p + 1] && !apart; i++) {
					final int s0 = side(i, from.posX, from.posY);
					final int s1 = side(i, pos.posX, pos.posY);
					if (s1 >= 0) {
						in = false;
					}
					if (s0 >= 0) {
						// Both ends lie outside one side, so the move cannot reach this convex
						// outline.
						apart = s1 >= 0;
						if (!apart) {
							// The fraction of the move at which it crosses the side. For example,
							// s0 30 and s1 -10 give 768.
							final long t = ((long) s0 << 10) / ((long) s0 - s1);
							enter = Math.max(enter, t);
							if (!covered[i] && t > entryAt) {
								entryAt = t;
								entry = i;
							}
						}
					} else if (s1 >= 0) {
						leave = Math.min(leave, ((long) s0 << 10) / ((long) s0 - s1));
					}
					if (!covered[i] && s0 < 0 && -s0 < least) {
						least = -s0;
						nearest = i;
					}
				}
				int i = -1;
				if (apart) {
					continue;
				} else if (in) {
					// Falls back to the uncovered side nearest the start when every side it
					// entered by is covered. With neither, the point stays.
					i = entry >= 0 ? entry : nearest;
				} else if (enter >= 0 && enter <= leave) {
					// Passed right through in one move.
					i = entry;
				}
				if (i >= 0) {
					// The point ends 2 units outside the side. A side distance of -30 moves it 32
					// along the normal.
					final int depth = 2 - side(i, pos.posX, pos.posY);
					pos.posX += nx[i] * depth >> 10;
					pos.posY += ny[i] * depth >> 10;
					// pos is moved at once, so later outlines test the pushed point.
					total += depth;
				}
			}
			return total;
		}

		/** Least top at x of the outlines that reach down to y or below, or Integer.MAX_VALUE. */
		int top(final int px, final int py) {
			int best = Integer.MAX_VALUE;
			for (int p = 0; p < count; p++) {
				final int o = p * 4;
				if (px < box[o] || px > box[o + 2]) {
					continue;
				}
				int high = Integer.MAX_VALUE;
				int low = Integer.MIN_VALUE;
				final int a = first[p];
				final int b = first[p + 1];
				for (int i = a; i < b; i++) {
					final int j = i + 1 < b ? i + 1 : a;
					// Vertical sides are skipped; the others meet the line x = px at most once.
					if (x[i] == x[j] || px < Math.min(x[i], x[j]) || px > Math.max(x[i], x[j])) {
						continue;
					}
					final int at = y[i] + (int) ((long) (px - x[i]) * (y[j] - y[i]) / (x[j] - x[i]));
					high = Math.min(high, at);
					low = Math.max(low, at);
				}
				// high is the outline's top at px, low its bottom. It only counts when it reaches
				// down to py or lower.
				if (high <= low && py <= low && high < best) {
					best = high;
				}
			}
			return best;
		}
	}
}
