/*
 * Checks the fixed-point helpers and the input latching in GraphicsUtil and FixedVec2. Angles run
 * 1024 to a turn and unit lengths are 1024, so setAngle(256) points along +y. The tests also check
 * the integer root, the bounds of wrap and random, the keypad-to-mask mapping, and how key presses
 * are latched per frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GraphicsUtilTest {

	@Test
	public void anglesRunAThousandTwentyFourATurn() {
		final FixedVec2 v = new FixedVec2();
		v.setAngle(0);
		assertEquals(1024, v.posX);
		assertEquals(0, v.posY);
		v.setAngle(256);
		assertEquals(0, v.posX);
		assertEquals(1024, v.posY);
		// -256 - 1024 is one full turn below -256, so the angle wraps and gives y = -1024.
		v.setAngle(-256 - 1024);
		assertEquals(-1024, v.posY);
		assertEquals(-1024, GraphicsUtil.cos(512));
		// rotateInverseInto turns back what rotateInto turned.
		final FixedVec2 p = new FixedVec2(1024, 512);
		v.setAngle(100);
		p.rotateInto(v);
		final FixedVec2 back = new FixedVec2();
		back.setAngle(100);
		v.rotateInverseInto(back);
		// A tolerance of 2 allows for rounding in the turn there and back.
		assertEquals(1024, back.posX, 2);
		assertEquals(512, back.posY, 2);
	}

	@Test
	public void normalizeUsesTheFixedPointRoot() {
		final FixedVec2 v = new FixedVec2(3072, 0);
		assertEquals(3072, v.length());
		v.normalize();
		assertEquals(1024, v.posX);
		// The root of a negative number comes back as 0.
		assertEquals(0, GraphicsUtil.sqrt(-5));
	}

	@Test
	public void wrapAndRandomKeepTheirBounds() {
		// The range is [0, 8): -1 wraps to 7 and 8 wraps to 0; an empty range in wrapIndex gives
		// 0.
		assertEquals(7, GraphicsUtil.wrap(-1, 0, 8));
		assertEquals(0, GraphicsUtil.wrap(8, 0, 8));
		assertEquals(0, GraphicsUtil.wrapIndex(1, 0, 0));
		boolean top = false;
		for (int i = 0; i < 500; i++) {
			final int r = GraphicsUtil.random(125, 127);
			// random includes its upper bound, since 127 must appear in 500 draws, while
			// randomInt(0, 2) excludes its upper bound; randomInt(3, 3) returns 3.
			assertTrue(r >= 125 && r <= 127);
			top |= r == 127;
			final int e = GraphicsUtil.randomInt(0, 2);
			assertTrue(e == 0 || e == 1);
		}
		assertTrue(top);
		assertEquals(3, GraphicsUtil.randomInt(3, 3));
	}

	@Test
	public void keypadKeysMeetTheMasksOfReadInput() {
		// Pairs each keypad code with the mask that isKeyDown must meet while the key is held and
		// fail once it is released.
		final int[][] keys = { { Canvas.KEY_NUM5, 1040 }, { Canvas.KEY_NUM4, 520 }, { Canvas.KEY_NUM6, 2050 },
				{ Canvas.KEY_NUM7, 4096 }, { Canvas.KEY_NUM9, 16384 }, { Canvas.KEY_NUM8, 8196 } };
		for (int i = 0; i < keys.length; i++) {
			final int bit = GraphicsUtil.keyBit(keys[i][0], 0);
			GraphicsUtil.keyEvent(bit, true);
			assertTrue(GraphicsUtil.isKeyDown(keys[i][1]));
			GraphicsUtil.keyEvent(bit, false);
			assertFalse(GraphicsUtil.isKeyDown(keys[i][1]));
		}
		// Code -1 with game action FIRE must map to a bit that meets the same mask as key 5.
		GraphicsUtil.keyEvent(GraphicsUtil.keyBit(-1, Canvas.FIRE), true);
		GraphicsUtil.nextFrame();
		assertTrue(GraphicsUtil.isKeyDown(1040));
		assertTrue(GraphicsUtil.isKeyPressed(1040));
		GraphicsUtil.nextFrame();
		// isKeyPressed holds only on the first frame after the press, even while the key is still
		// down.
		assertFalse(GraphicsUtil.isKeyPressed(1040));
		GraphicsUtil.keyEvent(GraphicsUtil.keyBit(-1, Canvas.FIRE), false);
	}

	@Test
	public void aPressDuringAFrameIsSeenByTheNextFrame() {
		GraphicsUtil.nextFrame();
		GraphicsUtil.keyEvent(GraphicsUtil.KEY_UP, true);
		GraphicsUtil.keyEvent(GraphicsUtil.KEY_UP, false);
		// A press and release that both fall between two frames is still reported once at the next
		// frame, then cleared.
		GraphicsUtil.nextFrame();
		assertTrue(GraphicsUtil.isUpPressed());
		GraphicsUtil.nextFrame();
		assertFalse(GraphicsUtil.isUpPressed());
	}
}
