/*
 * Draws into one shared 176 x 100 MicroEmulator image and reads single pixels back to check the
 * drawing code. wipe blacks out the image before each paint, at reads one pixel without alpha, and
 * frameColour takes the expected colour from a frame's data. The tests cover a TileMap under
 * scrolling, effects from an EffectPool queued on a SpriteLayer, a frame turned along a direction,
 * and a SkyLayer whose horizontal offset wraps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

	/**
	 * Shared by all the tests; the state left by each paint only stays harmless because wipe runs
	 * before the next one.
	 */
	private static Image image;
	private static Graphics g;

	@BeforeClass
	public static void setUp() {
		Midp.init();
		image = Image.createImage(176, 100);
		g = image.getGraphics();
	}

	private static void wipe() {
		// Resetting the clip first keeps a clip set by an earlier paint from stopping the fill
		// short of the whole image.
		g.setClip(0, 0, 176, 100);
		g.setColor(0);
		g.fillRect(0, 0, 176, 100);
	}

	private static int at(final int x, final int y) {
		final int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Alpha is masked off so that an untouched pixel compares equal to 0 and a drawn one to a
		// plain RGB value.
		return p[0] & 0xFFFFFF;
	}

	private static int frameColour(final int frame) {
		// Element 2 of a frame's int array is read as its colour, without alpha.
		return ((int[]) Lookup.frames.get(new Integer(frame)))[2] & 0xFFFFFF;
	}

	@Test
	public void tileColumnsDrawTheirBlocksAtTheScroll() {
		final TileMap map = new TileMap();
		map.setMapId(38);
		map.setViewport(0, 0, 176, 100);
		// One block of 2 x 2 tiles at (24, 36), tiles 1 and 1 on a diagonal.
		map.tileData = new short[][] { { 1, 0, 0, 1 } };
		map.tileWidths = new byte[] { 2 };
		map.tileHeights = new byte[] { 2 };
		map.tileBounds = new int[][] { { 24, 36, 48, 60 } };
		Lookup.setRect(map.scrollBounds, 24, 36, 24, 24);
		// Scrolling to (12, 24) puts the block at world (24, 36) on screen at (12, 12), because
		// each pixel lands at its world position minus the scroll.
		map.moveScrollBounds(12, 24);
		final int[] sheet = new int[1];
		Lookup.getImage(38).getRGB(sheet, 0, 1, 0, 0, 1, 1);
		// Pixel (0, 0) of image 38 is the colour the asserts expect at the top-left of tile 1.
		final int tile = sheet[0] & 0xFFFFFF;
		wipe();
		map.paint(g);
		assertEquals(tile, at(12, 12));
		assertEquals(tile, at(35, 35));
		// (24, 12) lies in the block's top-right tile, which is 0 and stays black; (11, 12) is one
		// pixel left of the block and (12, 36) one pixel below it.
		assertEquals(0, at(24, 12));
		assertEquals(0, at(11, 12));
		assertEquals(0, at(12, 36));
		// A vertical scroll stays in the same columns but moves the tiles.
		map.moveScrollBounds(12, 30);
		wipe();
		map.paint(g);
		// After the scroll to (12, 30) the block's top is at 36 - 30 = 6, and y 18 falls in the
		// bottom-left tile, which is 0.
		assertEquals(tile, at(12, 6));
		assertEquals(0, at(12, 18));
	}

	@Test
	public void effectLivesItsTimeAndIsDrawnAtEnd() {
		final SpriteLayer layer = new SpriteLayer();
		layer.load(131);
		final EffectPool effects = new EffectPool(136);
		// 1024 is one whole in the 10 bit fixed point that the positions here use (x << 10).
		EffectPool.setTimeStep(1024);
		effects.spawn(1, new FixedVec2(50 << 10, 40 << 10));
		// A spark thrown 2 px right a tick, falling by the kind's gravity.
		effects.spawn(2, new FixedVec2(100 << 10, 40 << 10), new FixedVec2(2 << 10, 0));
		// Stepping life - 1 times keeps effect 1 alive for this paint; the single step at the end
		// then outlives it.
		final int life = Lookup.value(136, 1, 1), n = life - 1;
		for (int i = 0; i < n; i++) {
			effects.step();
		}
		// Each tick adds the 2 px velocity scaled by row 2's column 3 factor; the sum over n ticks
		// is shifted back to pixels.
		final int sx = (100 << 10) + n * ((2 << 10) * Lookup.value(136, 2, 3) >> 10) >> 10;
		// If gravity g from column 2 is added to the velocity each tick, tick k moves k * g, so n
		// ticks move g * n(n+1)/2; 3 ticks move 6g.
		final int sy = (40 << 10) + Lookup.value(136, 2, 2) * n * (n + 1) / 2 >> 10;
		wipe();
		layer.paint(g);
		layer.begin();
		effects.render(layer);
		// Between begin and end the render is only queued, so the pixel is still black until end
		// draws it.
		assertEquals(0, at(50, 40));
		layer.end();
		assertEquals(frameColour(Lookup.value(136, 1, 0)), at(50, 40));
		assertEquals(frameColour(Lookup.value(136, 2, 0)), at(sx, sy));
		effects.step();
		wipe();
		effects.render(layer);
		assertEquals(0, at(50, 40));
	}

	@Test
	public void frameBetweenTurnsAlongTheDirection() {
		final SpriteLayer layer = new SpriteLayer();
		layer.load(131);
		wipe();
		layer.paint(g);
		// Frame 0 is longer than it is thick; turned straight down it becomes a vertical bar.
		layer.drawFrameBetween(0, new FixedVec2(0, 1024), new FixedVec2(80, 20));
		final int[] f = (int[]) Lookup.frames.get(new Integer(0));
		// Frame 0's length f[0] now runs downward, so a pixel 2 px short of its end is lit below
		// the anchor, while the same distance to the right stays black.
		assertEquals(frameColour(0), at(80, 20 + f[0] - 2));
		assertEquals(0, at(80 + f[0] - 2, 20));
	}

	@Test
	public void skyOffsetWraps() {
		final SkyLayer sky = new SkyLayer();
		sky.setViewport(0, 0, 176, 100);
		sky.loadLayer(38, -1);
		sky.setFrames(41, 0, 0, 10);
		// The strip's width in pixels, 12 per tile column of table 41.
		final int width = Lookup.getWidth(41) * 12;
		final int[] first = new int[176 * 100], second = new int[176 * 100];
		// Tries offsets -30, -13, 4 and 21; adding three whole widths must produce an identical
		// frame, which shows the offset wraps by the width.
		for (int ox = -30; ox < 30; ox += 17) {
			wipe();
			sky.setOffset(ox, -20);
			sky.paint(g);
			image.getRGB(first, 0, 176, 0, 0, 176, 100);
			wipe();
			sky.setOffset(ox + 3 * width, -20);
			sky.paint(g);
			image.getRGB(second, 0, 176, 0, 0, 176, 100);
			assertArrayEquals(first, second);
		}
		// The strip's last row is drawn 20 px down, and nothing above the offset.
		assertFalse(at(5, 20 + Lookup.count(41) * 12 - 6) == 0);
		assertEquals(0, at(5, 10));
	}
}
