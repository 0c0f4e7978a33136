package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One column of a TileMap, in world pixels. flush picks the map's blocks that cover the range;
 * draw then draws their tiles at the map's current scroll, so a vertical scroll needs no flush.
 */
public final class TileCell {

	private final TileMap map;
	/** Left, top, right, bottom in world pixels; a negative height draws nothing. */
	private final int[] range = new int[4];
	private int[] blocks = new int[12];
	private int count;

	public TileCell(final TileMap map) {
		this.map = map;
	}

	/**
	 * The cell keeps no image of its own, so the size is not needed.
	 */
	public void setSize(final int w, final int h) {
	}

	public void setOrigin(final int x, final int y) {
		range[0] = x;
		range[1] = y;
	}

	public void setRange(final int x, final int y, final int w, final int h) {
		Lookup.setRect(range, x, y, w, h);
	}

	/**
	 * Collects the blocks that overlap the range; like TileMap, it relies on blocks sorted by
	 * their left edge.
	 */
	public void flush() {
		count = 0;
		// A range with no height empties the block list, so draw does nothing until the next
		// flush.
		if (range[3] <= range[1]) {
			return;
		}
		final int[][] all = map.tileBounds;
		// The scan stops at the first block that starts at or past the right edge. Unsorted blocks
		// after it would be missed.
		for (int i = 0; i < all.length && all[i][0] < range[2]; i++) {
			if (Lookup.rectsOverlap(all[i], range)) {
				if (count == blocks.length) {
					// The block list doubles from 12 when full.
					final int[] grown = new int[count * 2];
					System.arraycopy(blocks, 0, grown, 0, count);
					blocks = grown;
				}
				blocks[count++] = i;
			}
		}
	}

	public void draw(final Graphics g) {
		if (count == 0) {
			return;
		}
		// World to screen: the viewport's corner shows the scroll position.
		final int dx = map.viewport[0] - map.scrollBounds[0];
		final int dy = map.viewport[1] - map.scrollBounds[1];
		GraphicsUtil.saveClip(g);
		// Tiles are drawn only when both the map viewport and the cell's range, moved to the
		// screen, leave a clip.
		if (GraphicsUtil.setClip(g, map.viewport) && GraphicsUtil.clipRect(g, range[0] + dx, range[1] + dy,
				range[2] - range[0], range[3] - range[1])) {
			final int cy = g.getClipY(), ch = g.getClipHeight();
			final Image sheet = Lookup.getType(map.mapId) == 8 ? Lookup.getSharedImage() : Lookup.getImage(map.mapId);
			final int perRow = map.tilesPerRow;
			for (int k = 0; k < count; k++) {
				final int b = blocks[k];
				final int[] box = map.tileBounds[b];
				final int cols = map.tileWidths[b], rows = map.tileHeights[b];
				final short[] data = map.tileData[b];
				// Columns come from the fixed range in world pixels. Rows come from the clip moved
				// back to the world by dy, so they follow the vertical scroll.
				final int c1 = Math.min(cols - 1, (range[2] - 1 - box[0]) / TileLayer.TILE_SIZE);
				final int r1 = Math.min(rows - 1, (cy + ch - 1 - dy - box[1]) / TileLayer.TILE_SIZE);
				// Math.max keeps the first row and column at 0 when the clip or range starts
				// before the block.
				for (int r = Math.max(0, (cy - dy - box[1]) / TileLayer.TILE_SIZE); r <= r1; r++) {
					for (int c = Math.max(0, (range[0] - box[0]) / TileLayer.TILE_SIZE); c <= c1; c++) {
						// Entries are read unsigned; 0 is an empty tile.
						final int t = (data[c + r * cols] & 0xFFFF) - 1;
						if (t < 0) {
							continue;
						}
						final int tx = box[0] + c * TileLayer.TILE_SIZE + dx, ty = box[1] + r * TileLayer.TILE_SIZE + dy;
						GraphicsUtil.drawTile(g, sheet, perRow, t, tx, ty);
					}
				}
			}
		}
		GraphicsUtil.restoreClip(g);
	}
}
