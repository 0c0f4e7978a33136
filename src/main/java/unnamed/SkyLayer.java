package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sky: a strip of 12-pixel tiles (a tile block, 1-based tile numbers into the sheet) repeated
 * across the viewport. The strip point (x, y) is drawn at the viewport point (x - ox, y - oy) for
 * the offset (ox, oy) that setOffset gives.
 */
public final class SkyLayer {

	private final int[] viewport = new int[4];
	private Image sheet;
	private int tilesPerRow;
	private short[] tiles;
	private int cols;
	private int rows;
	private int offsetX;
	private int offsetY;

	public void setViewport(final int x, final int y, final int w, final int h) {
		Lookup.setRect(viewport, x, y, w, h);
	}

	/**
	 * The map argument is -1 from the one caller; the strip itself comes from setFrames.
	 */
	public void loadLayer(final int id, final int map) {
		sheet = Lookup.getType(id) == 8 ? Lookup.getSharedImage() : Lookup.getImage(id);
		// Pixels past the last whole 12-pixel column of the sheet are never used: a sheet 100 wide
		// gives 8 tiles a row.
		tilesPerRow = Lookup.getWidth(id) / 12;
	}

	/**
	 * Only the strip id is used; the caller passes 0, 0, 10 for the rest.
	 */
	public void setFrames(final int strip, final int a, final int b, final int c) {
		tiles = Lookup.shorts(strip);
		cols = Lookup.getWidth(strip);
		rows = Lookup.count(strip);
	}

	public void setOffset(final int x, final int y) {
		offsetX = x;
		offsetY = y;
	}

	public void release() {
		sheet = null;
		tiles = null;
	}

	public void paint(final Graphics g) {
		// Nothing is drawn until both loadLayer and setFrames have run, nor after release.
		if (tiles == null || sheet == null) {
			return;
		}
		GraphicsUtil.saveClip(g);
		if (GraphicsUtil.setClip(g, viewport)) {
			final int cx = g.getClipX(), cy = g.getClipY(), ch = g.getClipHeight();
			// The strip repeats every cols tiles, so the offset is folded into one strip width.
			final int left = viewport[0] - GraphicsUtil.wrap(offsetX, 0, cols * 12);
			for (int r = 0; r < rows; r++) {
				final int ty = viewport[1] + r * 12 - offsetY;
				// Rows wholly above or below the clip are skipped.
				if (ty + 12 <= cy || ty >= cy + ch) {
					continue;
				}
				// c goes back to 0 after the last column, so the strip repeats until a tile would
				// start at viewport[2].
				for (int tx = left, c = 0; tx < viewport[2]; tx += 12, c = c + 1 == cols ? 0 : c + 1) {
					// Entries are read unsigned; 0 is an empty tile and becomes -1.
					final int t = (tiles[c + r * cols] & 0xFFFF) - 1;
					// A tile wholly left of the clip is skipped, but c still advances so the tiles
					// after it keep their place.
					if (t < 0 || tx + 12 <= cx) {
						continue;
					}
					GraphicsUtil.drawTile(g, sheet, tilesPerRow, t, tx, ty);
				}
			}
		}
		GraphicsUtil.restoreClip(g);
	}
}
