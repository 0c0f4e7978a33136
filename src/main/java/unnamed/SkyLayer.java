package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkyLayer {

	public void setViewport(final int x, final int y, final int w, final int h) {
	}

	public void loadLayer(final int sheet, final int map) {
	}

	public void setFrames(final int strip, final int a, final int b, final int c) {
	}

	public void setOffset(final int x, final int y) {
	}

	public void release() {
	}

	public void paint(final Graphics g) {
	}
}
