package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size and frame time, fixed-point math, key state, the clip stack, fonts and the drawing
 * of sprites, images and strings from Lookup's data.
 *
 * Angles run 1024 to a full turn and sin and cos give 1024 for 1.0. Keys are bits: 0 up, 1 right,
 * 2 down, 3 left, 4 fire, 5 + n keypad n, 15 star, 16 pound, 17 left soft key, 18 right soft key,
 * 19 clear.
 */
public final class GraphicsUtil {

	/**
	 * Used until setSize gives the real screen.
	 */
	private static int width = 176;
	private static int height = 220;
	private static int time;

	/**
	 * 257 entries, so sin(256) = 1024 is stored and every fold reads a stored value.
	 */
	private static final int[] SIN = new int[257];
	private static final Random rnd = new Random();

	private static int keysDown;
	private static int keysPressed;
	/** Presses since the running frame began; nextFrame hands them to the next frame. */
	private static int keysArrived;
	/** Keys held when a press was taken; isKeyDown sees them again once they are released and pressed. */
	private static int keysTaken;

	public static final int KEY_UP = 1;
	public static final int KEY_RIGHT = 2;
	public static final int KEY_DOWN = 4;
	public static final int KEY_LEFT = 8;
	public static final int KEY_FIRE = 16;
	public static final int KEY_SOFT_LEFT = 1 << 17;
	public static final int KEY_SOFT_RIGHT = 1 << 18;
	public static final int KEY_CLEAR = 1 << 19;

	private static final int[][] clips = new int[16][4];
	private static int clipDepth;

	private static final Font[] fonts = new Font[9];
	private static final int[] fontColours = { 0xFFFFFF, 0xFFE080, 0xFFC040, 0xFFFFFF, 0xFF8020, 0xFFFFFF,
			0xFFFF80, 0xFFFFFF, 0x808080 };

	private static final int[] fontSizes = { Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_MEDIUM,
			Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL };
	private static final int[] fontStyles = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD,
			Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_PLAIN };

	private static final int[] palette = new int[32];

	static {
		// A quarter wave, sin(0) to sin(256), in 1024 units; the rest is folded from it.
		for (int i = 0; i <= 256; i++) {
			// Rounded to nearest, so index 256 is exactly 1024.
			SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 512) * 1024 + 0.5);
		}
		for (int i = 0; i < palette.length; i++) {
			// -1 means no palette override for that set.
			palette[i] = -1;
		}
	}

	// -- Screen and time --

	static void setSize(final int w, final int h) {
		width = w;
		height = h;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	/**
	 * The height above the soft key labels that the menus draw at the bottom.
	 */
	public static int getUsableHeight() {
		// 2 pixels over the height of font 7, which the labels use.
		return height - getFontHeight(7) - 2;
	}

	static synchronized void nextFrame() {
		// Synchronized with keyEvent, so a press from the key thread lands in exactly one frame.
		time++;
		// Presses are latched for the whole frame; one pressed and released within a frame still
		// counts.
		keysPressed = keysArrived;
		keysArrived = 0;
	}

	/**
	 * Frames drawn since start, in menus and in play.
	 */
	public static int getTime() {
		return time;
	}

	/**
	 * Frames of a banner animation, which is a sprite set.
	 */
	public static int toTicks(final int banner) {
		return frameCount(banner);
	}

	public static int getMinutes(final int ms) {
		// 125000 ms is 2 minutes, 5 seconds and 0 hundredths.
		return ms / 60000;
	}

	public static int getSeconds(final int ms) {
		return ms / 1000 % 60;
	}

	/**
	 * Hundredths of a second; for example 1234 ms gives 23.
	 */
	public static int getHundredths(final int ms) {
		return ms % 1000 / 10;
	}

	// -- Math --

	public static int sin(int a) {
		// Masks into one turn; negative angles work too, -256 gives 768.
		a &= 1023;
		if (a <= 256) {
			return SIN[a];
		}
		if (a <= 512) {
			// The second quarter mirrors the first.
			return SIN[512 - a];
		}
		if (a <= 768) {
			return -SIN[a - 512];
		}
		return -SIN[1024 - a];
	}

	public static int cos(final int a) {
		// cos is sin a quarter turn on.
		return sin(a + 256);
	}

	/**
	 * Square root of a 1024-based value, also 1024-based: sqrt(9216) is 3072, as 9.0 has root 3.0.
	 */
	public static int sqrt(final int v) {
		if (v <= 0) {
			return 0;
		}
		// Shifting by 10 before the root keeps the result 1024-based: sqrt(v * 1024) = sqrt(v /
		// 1024) * 1024. long keeps the shift from overflowing.
		final long n = (long) v << 10;
		long x = (long) Math.sqrt(n);
		// The loops make x the exact floor of the root, whatever the rounding of Math.sqrt.
		while (x * x > n) {
			x--;
		}
		while ((x + 1) * (x + 1) <= n) {
			x++;
		}
		return (int) x;
	}

	public static int clamp(final int v, final int lo, final int hi) {
		if (v < lo) {
			return lo;
		}
		if (v > hi) {
			return hi;
		}
		return v;
	}

	/**
	 * Folds v into lo (inclusive) to hi (exclusive); for example wrap(-1, 0, 8) is 7.
	 */
	public static int wrap(final int v, final int lo, final int hi) {
		final int span = hi - lo;
		// % keeps the sign of v - lo, so a negative remainder is moved up by span. hi must be
		// above lo.
		int m = (v - lo) % span;
		if (m < 0) {
			m += span;
		}
		return lo + m;
	}

	/**
	 * Steps an index round lo to hi, both inclusive: past hi gives lo and below lo gives hi.
	 */
	public static int wrapIndex(final int i, final int lo, final int hi) {
		// Any overshoot, not only a step of one, lands on the other end.
		if (i > hi) {
			return lo;
		}
		if (i < lo) {
			return hi;
		}
		return i;
	}

	public static int absValue(final int v) {
		return v < 0 ? -v : v;
	}

	/**
	 * A random number from lo to hi, both inclusive.
	 */
	public static int random(final int lo, final int hi) {
		// >>> 1 makes the value non-negative, so % gives 0 to hi - lo. hi must be at least lo.
		return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
	}

	/**
	 * A random number from lo (inclusive) to hi (exclusive); lo when the range is empty.
	 */
	public static int randomInt(final int lo, final int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + (rnd.nextInt() >>> 1) % (hi - lo);
	}

	/**
	 * Release build: no debug flag is set.
	 */
	public static boolean isDebugFlag(final int flag) {
		return false;
	}

	// -- Keys --

	/**
	 * The key bit of a Canvas key code, or 0 for a key the game does not use.
	 */
	static int keyBit(final int keyCode, final int gameAction) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// KEY_NUM0 to KEY_NUM9 are consecutive codes, so keypad n is bit 5 + n: keypad 5 is 1
			// << 10.
			return 1 << 5 + keyCode - Canvas.KEY_NUM0;
		}
		switch (keyCode) {
			case Canvas.KEY_STAR:
				return 1 << 15;
			case Canvas.KEY_POUND:
				return 1 << 16;
			// Negative codes are device-specific; these are the soft key and clear codes the game
			// reads.
			case -6:
			case -21:
				return KEY_SOFT_LEFT;
			case -7:
			case -22:
				return KEY_SOFT_RIGHT;
			case -8:
				return KEY_CLEAR;
			default:
				break;
		}
		// Only a code not matched above falls back to its game action.
		switch (gameAction) {
			case Canvas.UP:
				return KEY_UP;
			case Canvas.RIGHT:
				return KEY_RIGHT;
			case Canvas.DOWN:
				return KEY_DOWN;
			case Canvas.LEFT:
				return KEY_LEFT;
			case Canvas.FIRE:
				return KEY_FIRE;
			default:
				return 0;
		}
	}

	static synchronized void keyEvent(final int bit, final boolean down) {
		if (down) {
			keysDown |= bit;
			// Kept until the next frame, even if released first.
			keysArrived |= bit;
		} else {
			keysDown &= ~bit;
			// A release ends the take, so the next press of that key counts as held again.
			keysTaken &= ~bit;
		}
	}

	public static boolean isKeyDown(final int mask) {
		return (keysDown & ~keysTaken & mask) != 0;
	}

	/**
	 * Presses are read by the menus, dialogs, the start prompt and the pause keys; play reads the
	 * keys held. A press read here is taken with every key then held, so it does not act in play too.
	 */
	public static synchronized boolean isKeyPressed(final int mask) {
		if ((keysPressed & mask) == 0) {
			return false;
		}
		// Takes every held key, not only those in mask: keys held while a menu key is read stay
		// out of isKeyDown until released.
		keysTaken = keysDown;
		return true;
	}

	public static boolean isLeftPressed() {
		// Keypad 4 (bit 9) doubles as left.
		return isKeyPressed(KEY_LEFT | 1 << 9);
	}

	public static boolean isRightPressed() {
		// Keypad 6 (bit 11) doubles as right.
		return isKeyPressed(KEY_RIGHT | 1 << 11);
	}

	public static boolean isUpPressed() {
		// Keypad 2 (bit 7) doubles as up.
		return isKeyPressed(KEY_UP | 1 << 7);
	}

	public static boolean isDownPressed() {
		// Keypad 8 (bit 13) doubles as down.
		return isKeyPressed(KEY_DOWN | 1 << 13);
	}

	public static boolean isBackPressed() {
		// Back is the right soft key or clear.
		return isKeyPressed(KEY_SOFT_RIGHT | KEY_CLEAR);
	}

	// -- Clip stack, kept in screen coordinates so it survives translations --

	public static void pushClip(final Graphics g) {
		// Adds the translation to store screen coordinates. 16 levels; every push needs its pop.
		final int[] c = clips[clipDepth++];
		c[0] = g.getClipX() + g.getTranslateX();
		c[1] = g.getClipY() + g.getTranslateY();
		c[2] = g.getClipWidth();
		c[3] = g.getClipHeight();
	}

	public static void popClip(final Graphics g) {
		final int[] c = clips[--clipDepth];
		// Turned back into the coordinates of the translation in force now.
		g.setClip(c[0] - g.getTranslateX(), c[1] - g.getTranslateY(), c[2], c[3]);
	}

	public static void saveClip(final Graphics g) {
		pushClip(g);
	}

	public static void restoreClip(final Graphics g) {
		popClip(g);
	}

	/**
	 * Narrows the clip; true when something is left to draw in.
	 */
	public static boolean clipRect(final Graphics g, final int x, final int y, final int w, final int h) {
		g.clipRect(x, y, w, h);
		// clipRect only narrows, so no overlap leaves zero width or height.
		return g.getClipWidth() > 0 && g.getClipHeight() > 0;
	}

	public static boolean setClip(final Graphics g, final int[] r) {
		// r is {left, top, right, bottom}, not a width and height.
		return clipRect(g, r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	public static boolean isVisible(final Graphics g, final int x, final int y, final int w, final int h) {
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		// Overlap in the current translated coordinates; edges that only touch do not count.
		return x < cx + g.getClipWidth() && x + w > cx && y < cy + g.getClipHeight() && y + h > cy;
	}

	public static void beginFrame(final Graphics g) {
		pushClip(g);
	}

	public static void endFrame(final Graphics g) {
		popClip(g);
	}

	public static void fillBackground(final Graphics g, final int rgb) {
		g.setColor(rgb & 0xFFFFFF);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	// -- Sprites and images --

	private static int[] spriteSet(final int set) {
		final int[] s = (int[]) Lookup.sprites.get(new Integer(set));
		if (s == null) {
			throw new RuntimeException("no sprite set " + set);
		}
		return s;
	}

	public static int getSpriteWidth(final int set) {
		return spriteSet(set)[0];
	}

	public static int getSpriteHeight(final int set) {
		return spriteSet(set)[1];
	}

	private static int frameCount(final int set) {
		return spriteSet(set)[2];
	}

	/**
	 * Gives sprite set `set` (every set for -1) the flat colour of palette `pal`; -1, or a palette
	 * the data does not hold, puts back the set's own colours.
	 */
	public static void setPalette(final int pal, final int set) {
		final Integer rgb = (Integer) Lookup.palettes.get(new Integer(pal));
		final int colour = rgb == null ? -1 : rgb.intValue();
		if (set < 0) {
			for (int i = 0; i < palette.length; i++) {
				palette[i] = colour;
			}
		} else {
			palette[set] = colour;
		}
	}

	/**
	 * Frame `frame` of a sprite set. Sets 0 and 5 are placed by their top-left corner, the map
	 * sets 1 to 4 by their centre.
	 */
	public static void drawSprite(final Graphics g, final int set, final int x, final int y, final int frame) {
		final int[] s = spriteSet(set);
		// s is {width, height, frame count, a colour per frame}; a frame past the last uses the
		// last colour.
		int rgb = s[3 + Math.min(frame, s.length - 4)];
		// Sets 32 and up have no palette slot and keep their own colours.
		if (set < palette.length && palette[set] != -1) {
			rgb = palette[set];
		}
		final int anchor = set >= 1 && set <= 4 ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT;
		drawBlank(g, s[0], s[1], rgb, x, y, anchor);
	}

	/**
	 * A single frame by its global id, placed by a MIDP anchor.
	 */
	public static void drawSprite(final Graphics g, final int frameId, final int x, final int y, final boolean flag,
			final int anchor) {
		final int[] f = Lookup.frame(frameId);
		drawBlank(g, f[0], f[1], f[2], x, y, anchor);
	}

	public static void drawBannerFrame(final Graphics g, final int banner, final int x, final int y, final int frame) {
		drawSprite(g, banner, x, y, frame);
	}

	private static void drawBlank(final Graphics g, final int w, final int h, final int rgb, int x, int y,
			final int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Centring moves by half the size, rounded down.
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= h;
		}
		// The mask drops any alpha bits.
		g.setColor(rgb & 0xFFFFFF);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Tile t (from 0) of a sheet of 12-pixel tiles, perRow to a row, at (x, y): the whole sheet is
	 * drawn shifted, clipped to the one tile.
	 */
	public static void drawTile(final Graphics g, final Image sheet, final int perRow, final int t, final int x,
			final int y) {
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Tile 7 with 5 per row is column 2, row 1: the sheet is drawn 24 left and 12 up of (x,
		// y). The clip is put back after.
		g.clipRect(x, y, 12, 12);
		g.drawImage(sheet, x - t % perRow * 12, y - t / perRow * 12, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawImage(final Graphics g, final int id, final int x, final int y) {
		g.drawImage(Lookup.getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// -- Text --

	/**
	 * Font 0 is the default font; the others are made on first use.
	 */
	public static Font getFont(final int font) {
		if (fonts[font] == null) {
			// The others use the system face with the style and size of their table entry.
			fonts[font] = font == 0 ? Font.getDefaultFont()
					: Font.getFont(Font.FACE_SYSTEM, fontStyles[font], fontSizes[font]);
		}
		return fonts[font];
	}

	public static int getFontHeight(final int font) {
		return getFont(font).getHeight();
	}

	public static int stringWidth(final String s, final int font) {
		return getFont(font).stringWidth(s);
	}

	public static int charWidth(final char c, final int font) {
		return getFont(font).charWidth(c);
	}

	/**
	 * Draws in the font's face and colour. VCENTER, which MIDP does not take for text, centres
	 * the line on y.
	 */
	public static void drawString(final Graphics g, final int font, final String s, final int x, int y, int anchor) {
		final Font f = getFont(font);
		g.setFont(f);
		g.setColor(fontColours[font]);
		if ((anchor & Graphics.VCENTER) != 0) {
			// For VCENTER the line is drawn by its top, half the font height up.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= f.getHeight() >> 1;
		}
		// drawString rejects an anchor that has only one of its two parts, so the missing one
		// defaults to TOP or LEFT.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		g.drawString(s, x, y, anchor);
	}
}
