package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileCell {

	public TileCell(final TileMap map) {
	}

	public void setSize(final int w, final int h) {
	}

	public void setOrigin(final int x, final int y) {
	}

	public void setRange(final int x, final int y, final int w, final int h) {
	}

	public void flush() {
	}

	public void draw(final Graphics g) {
	}
}
