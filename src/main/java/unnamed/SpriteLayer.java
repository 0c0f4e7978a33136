package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {

	public void load(final int id) {
	}

	public void paint(final Graphics g) {
	}

	public void select(final int layer) {
	}

	public void begin() {
	}

	public void end() {
	}

	public void drawFrame(final int frame, final FixedVec2 pos) {
	}

	public void drawFrameBetween(final int frame, final FixedVec2 dir, final FixedVec2 origin) {
	}
}
