package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's data: tables of ints, tile blocks and placeholder images by resource id, sprite sets
 * and frames, and texts with {0} style parameters, read at start from the plain text files in
 * FILES. Also the rectangle {left, top, right, bottom} and bit set helpers the screens use.
 *
 * File format, one entry per line, '#' at the start of a line for a comment:
 * <pre>
 * table id cols        followed by its rows, one line of cols ints each
 * block id w h         a tile block, followed by h lines of w tile numbers (1-based, 0 = empty)
 * image id w h rgb     a blank image of that size in one flat colour
 * sprite set w h n rgb [rgb ...]   sprite set: n frames of w x h, one colour or one per frame
 * frame id w h rgb     a single sprite frame by global id
 * palette id rgb       a flat colour that GraphicsUtil.setPalette can give a sprite set
 * text id words        a text; {0}, {1}, {2} are parameters and \n breaks the line
 * </pre>
 * Numbers may be written in hex as 0x...
 */
public final class Lookup {

	/**
	 * Files load in this order, and a later entry with the same id replaces the earlier one.
	 */
	private static final String[] FILES = { "/texts.txt", "/ui.txt", "/menus.txt", "/units.txt", "/art.txt",
			"/levels.txt" };

	/** Kinds of resource, as getType gives them; 8 would be the shared image, which this data has not. */
	public static final int TABLE = 1;
	public static final int BLOCK = 2;
	public static final int IMAGE = 3;

	/** Resource kind, width (cols, tiles or px), height (rows, tiles or px) and data, by id. */
	private static final Hashtable resources = new Hashtable();
	private static final Hashtable texts = new Hashtable();
	private static final Hashtable params = new Hashtable();
	private static final Hashtable formatted = new Hashtable();
	static final Hashtable sprites = new Hashtable();
	static final Hashtable frames = new Hashtable();
	static final Hashtable palettes = new Hashtable();

	public static Display display;

	private static final class Resource {
		int type;
		int width;
		int height;
		int[] data;
		short[] shortData;
		byte[] byteData;
		int colour;
		Image image;
	}

	/**
	 * Reads every data file. Called once at start, before any screen is built.
	 */
	public static void load() {
		for (int i = 0; i < FILES.length; i++) {
			final InputStream in = Lookup.class.getResourceAsStream(FILES[i]);
			if (in == null) {
				throw new RuntimeException("missing data file " + FILES[i]);
			}
			try {
				parse(new InputStreamReader(in, "UTF-8"), FILES[i]);
				in.close();
			} catch (final java.io.IOException e) {
				throw new RuntimeException(FILES[i] + ": " + e.toString());
			}
		}
	}

	/**
	 * '\r' is dropped, so CRLF files read the same. The last line is always added, and an empty
	 * one is skipped by parse.
	 */
	private static Vector readLines(final Reader r) throws java.io.IOException {
		final Vector lines = new Vector();
		final StringBuffer sb = new StringBuffer();
		int c;
		while ((c = r.read()) >= 0) {
			if (c == '\n') {
				lines.addElement(sb.toString());
				sb.setLength(0);
			} else if (c != '\r') {
				sb.append((char) c);
			}
		}
		lines.addElement(sb.toString());
		return lines;
	}

	/**
	 * Only the first character is looked at, so "0x1F" and "-3" both count as numbers.
	 */
	private static boolean isNumber(final String word) {
		final char c = word.charAt(0);
		return c == '-' || c >= '0' && c <= '9';
	}

	/**
	 * Splits a line at spaces and tabs.
	 */
	static String[] words(final String line) {
		// Any character up to and including space counts as a separator, control characters too.
		final Vector out = new Vector();
		int i = 0;
		final int n = line.length();
		while (i < n) {
			while (i < n && line.charAt(i) <= ' ') {
				i++;
			}
			final int start = i;
			while (i < n && line.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				out.addElement(line.substring(start, i));
			}
		}
		final String[] a = new String[out.size()];
		out.copyInto(a);
		return a;
	}

	/**
	 * Hex goes through Long so that eight digits wrap into an int: 0xFFFFFFFF gives -1. Only the
	 * lower-case "-0x" form takes a sign.
	 */
	static int parseInt(final String s) {
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return (int) Long.parseLong(s.substring(2), 16);
		}
		if (s.startsWith("-0x")) {
			return -(int) Long.parseLong(s.substring(3), 16);
		}
		return Integer.parseInt(s);
	}

	/**
	 * The count must match exactly; too many or too few numbers throw with the file and line.
	 */
	private static int[] parseInts(final String[] w, final int from, final int count, final String where) {
		if (w.length - from != count) {
			throw new RuntimeException(where + ": expected " + count + " numbers, found " + (w.length - from));
		}
		final int[] a = new int[count];
		for (int i = 0; i < count; i++) {
			a[i] = parseInt(w[from + i]);
		}
		return a;
	}

	private static void parse(final Reader reader, final String file) throws java.io.IOException {
		final Vector lines = readLines(reader);
		final int n = lines.size();
		int i = 0;
		while (i < n) {
			// i is advanced first, so where holds the 1-based line number.
			final String line = (String) lines.elementAt(i++);
			final String where = file + ":" + i;
			final String[] w = words(line);
			// words drops leading spaces, so an indented '#' line is a comment too.
			if (w.length == 0 || w[0].charAt(0) == '#') {
				continue;
			}
			final String key = w[0];
			// Every entry needs an id word. A line holding only a keyword fails here.
			final int id = parseInt(w[1]);
			if (key.equals("text")) {
				// The text starts one character after the id, so any further spaces are kept:
				// "text 5   hi" gives "  hi". Nothing after the id gives an empty text.
				final int start = line.indexOf(w[1]) + w[1].length() + 1;
				texts.put(new Integer(id), start < line.length() ? unescape(line.substring(start)) : "");
				continue;
			}
			final Resource res = new Resource();
			if (key.equals("table") || key.equals("block")) {
				final boolean block = key.equals("block");
				res.type = block ? BLOCK : TABLE;
				res.width = parseInt(w[2]);
				final int wanted = block ? parseInt(w[3]) : Integer.MAX_VALUE;
				final Vector rows = new Vector();
				// The rows run until the next line that is not a row of numbers or a comment.
				while (rows.size() < wanted && i < n) {
					final String[] rw = words((String) lines.elementAt(i));
					if (rw.length > 0 && rw[0].charAt(0) == '#') {
						i++;
						continue;
					}
					if (rw.length == 0 || !isNumber(rw[0])) {
						break;
					}
					i++;
					rows.addElement(parseInts(rw, 0, res.width, file + ":" + i));
				}
				// A block must have exactly h rows. A table takes as many rows as follow it.
				if (block && rows.size() != wanted) {
					throw new RuntimeException(where + ": block " + id + " needs " + wanted + " rows");
				}
				res.height = rows.size();
				res.data = new int[res.width * res.height];
				for (int r = 0; r < res.height; r++) {
					// Rows are stored one after another, so cell (row, col) sits at row * width +
					// col.
					System.arraycopy(rows.elementAt(r), 0, res.data, r * res.width, res.width);
				}
				resources.put(new Integer(id), res);
			} else if (key.equals("image")) {
				final int[] a = parseInts(w, 2, 3, where);
				res.type = IMAGE;
				res.width = a[0];
				res.height = a[1];
				res.colour = a[2];
				resources.put(new Integer(id), res);
			} else if (key.equals("sprite")) {
				sprites.put(new Integer(id), parseInts(w, 2, w.length - 2, where));
			} else if (key.equals("frame")) {
				frames.put(new Integer(id), parseInts(w, 2, 3, where));
			} else if (key.equals("palette")) {
				palettes.put(new Integer(id), new Integer(parseInt(w[2])));
			} else {
				throw new RuntimeException(where + ": unknown entry " + key);
			}
		}
	}

	/**
	 * Only the two characters "\n" are turned into a line break; any other backslash is kept.
	 */
	private static String unescape(final String s) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static Resource res(final int id) {
		final Resource r = (Resource) resources.get(new Integer(id));
		if (r == null) {
			throw new RuntimeException("no resource " + id);
		}
		return r;
	}

	public static boolean exists(final int id) {
		return resources.containsKey(new Integer(id));
	}

	// -- Tables --

	public static int get(final int table, final int row, final int col) {
		final Resource r = res(table);
		if (row < 0 || row >= r.height || col < 0 || col >= r.width) {
			throw new ArrayIndexOutOfBoundsException("table " + table + " row " + row + " col " + col);
		}
		return r.data[row * r.width + col];
	}

	public static int value(final int table, final int row, final int col) {
		return get(table, row, col);
	}

	/**
	 * Rows of a table or tile block, or the height in pixels of an image.
	 */
	public static int count(final int id) {
		return res(id).height;
	}

	/**
	 * Columns of a table, tiles across a tile block, or the width in pixels of an image.
	 */
	public static int getWidth(final int id) {
		return res(id).width;
	}

	public static int getType(final int id) {
		return res(id).type;
	}

	/**
	 * First row whose column col holds v, or -1.
	 */
	public static int findRow(final int table, final int col, final int v) {
		final Resource r = res(table);
		for (int i = 0; i < r.height; i++) {
			if (r.data[i * r.width + col] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Column col of the first row whose column keyCol holds key, or -1 when there is none.
	 */
	public static int lookup(final int table, final int keyCol, final int key, final int col) {
		final int row = findRow(table, keyCol, key);
		return row < 0 ? -1 : get(table, row, col);
	}

	/**
	 * The rows of a table one after another; the stride is the number of columns. A negative id,
	 * such as the zone table of a world without zones, gives null.
	 */
	public static int[] ints(final int table) {
		// This is the stored array itself, so writes to it change the table.
		return table < 0 ? null : res(table).data;
	}

	public static int getRawValue(final int table, final int offset) {
		return ints(table)[offset];
	}

	/**
	 * Made once and kept, so later writes to ints do not show here. Only the low 16 bits survive,
	 * for example 70000 becomes 4464.
	 */
	public static short[] shorts(final int table) {
		final Resource r = res(table);
		if (r.shortData == null) {
			r.shortData = new short[r.data.length];
			for (int i = 0; i < r.data.length; i++) {
				r.shortData[i] = (short) r.data[i];
			}
		}
		return r.shortData;
	}

	/**
	 * Made once and kept. Only the low 8 bits survive, for example 200 becomes -56.
	 */
	public static byte[] bytes(final int table) {
		final Resource r = res(table);
		if (r.byteData == null) {
			r.byteData = new byte[r.data.length];
			for (int i = 0; i < r.data.length; i++) {
				r.byteData[i] = (byte) r.data[i];
			}
		}
		return r.byteData;
	}

	// -- Images --

	/**
	 * The blank placeholder of an image resource, made on first use.
	 */
	public static Image getImage(final int id) {
		final Resource r = res(id);
		if (r.image == null) {
			r.image = blank(r.width, r.height, r.colour);
		}
		return r.image;
	}

	public static Image getSharedImage() {
		return null;
	}

	static Image blank(final int w, final int h, final int rgb) {
		final Image img = Image.createImage(w, h);
		final Graphics g = img.getGraphics();
		// The alpha byte is dropped; the image is filled opaque.
		g.setColor(rgb & 0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}

	/**
	 * Width, height and colour of a sprite frame by its global id.
	 */
	static int[] frame(final int id) {
		final int[] f = (int[]) frames.get(new Integer(id));
		if (f == null) {
			throw new RuntimeException("no frame " + id);
		}
		return f;
	}

	// -- Texts --

	public static String getText(final int id) {
		final Integer key = new Integer(id);
		// Formatted texts are kept until setText or setParams for that id removes them.
		String s = (String) formatted.get(key);
		if (s != null) {
			return s;
		}
		s = (String) texts.get(key);
		if (s == null) {
			throw new RuntimeException("no text " + id);
		}
		final String[] p = (String[]) params.get(key);
		if (p != null) {
			s = format(s, p);
		}
		formatted.put(key, s);
		return s;
	}

	/**
	 * Only one-digit placeholders {0} to {9} are replaced. One without a matching parameter stays
	 * as written: "{1} of {0}" with {"3", "5"} gives "5 of 3".
	 */
	private static String format(final String s, final String[] p) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}') {
				final int n = s.charAt(i + 1) - '0';
				if (n >= 0 && n < p.length) {
					sb.append(p[n]);
					i += 2;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static void setText(final int id, final String text) {
		final Integer key = new Integer(id);
		texts.put(key, text);
		formatted.remove(key);
	}

	public static void setParams(final int id, final String[] values) {
		// Copied so that later changes to the caller's array do not alter the text.
		final String[] p = new String[values.length];
		System.arraycopy(values, 0, p, 0, values.length);
		final Integer key = new Integer(id);
		params.put(key, p);
		formatted.remove(key);
	}

	public static void setParam(final int id, final String value) {
		setParams(id, new String[] { value });
	}

	public static void setParamPair(final int id, final String a, final String b) {
		setParams(id, new String[] { a, b });
	}

	/**
	 * Seconds as m:ss; for example 75 gives 1:15.
	 */
	public static String formatDuration(final int seconds) {
		final int s = seconds % 60;
		return String.valueOf(seconds / 60) + (s < 10 ? ":0" : ":") + String.valueOf(s);
	}

	/**
	 * Vibrates for the length in milliseconds that row value of table holds.
	 */
	public static void triggerFeedback(final int table, final int value) {
		// Does nothing until display is set.
		if (display != null) {
			display.vibrate(get(table, value, 0));
		}
	}

	// -- Rectangles {left, top, right, bottom} --

	public static void setRect(final int[] r, final int x, final int y, final int w, final int h) {
		// Right and bottom are exclusive: x + w, so the width comes back as r[2] - r[0].
		r[0] = x;
		r[1] = y;
		r[2] = x + w;
		r[3] = y + h;
	}

	public static int rectWidth(final int[] r) {
		return r[2] - r[0];
	}

	public static int rectHeight(final int[] r) {
		return r[3] - r[1];
	}

	/**
	 * Makes the rectangle empty, so that the first includeRect sets it to the added one.
	 */
	public static void resetRect(final int[] r) {
		// Left above right gives a negative width, and rectsOverlap is false for it.
		r[0] = r[1] = Integer.MAX_VALUE;
		r[2] = r[3] = Integer.MIN_VALUE;
	}

	/**
	 * Grows r to enclose add.
	 */
	public static void includeRect(final int[] r, final int[] add) {
		if (add[0] < r[0]) {
			r[0] = add[0];
		}
		if (add[1] < r[1]) {
			r[1] = add[1];
		}
		if (add[2] > r[2]) {
			r[2] = add[2];
		}
		if (add[3] > r[3]) {
			r[3] = add[3];
		}
	}

	public static void copyRect(final int[] dst, final int[] src) {
		System.arraycopy(src, 0, dst, 0, 4);
	}

	/**
	 * Slides r, keeping its size, so it lies inside bounds; where r is larger, the right and
	 * bottom edges are kept.
	 */
	public static void clampRect(final int[] r, final int[] bounds) {
		// The bottom or right test runs second and wins. For example, r {-5, 0, 15, 10} in {0, 0,
		// 10, 100} moves by -5 rather than 5.
		int d = 0;
		if (r[0] < bounds[0]) {
			d = bounds[0] - r[0];
		}
		if (r[2] + d > bounds[2]) {
			d = bounds[2] - r[2];
		}
		r[0] += d;
		r[2] += d;
		d = 0;
		if (r[1] < bounds[1]) {
			d = bounds[1] - r[1];
		}
		if (r[3] + d > bounds[3]) {
			d = bounds[3] - r[3];
		}
		r[1] += d;
		r[3] += d;
	}

	public static boolean rectsOverlap(final int[] a, final int[] b) {
		// Strict tests: rectangles that only share an edge, like {0,0,10,10} and {10,0,20,10}, do
		// not overlap.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static void fill(final int[] a, final int v) {
		for (int i = a.length; --i >= 0;) {
			a[i] = v;
		}
	}

	// -- Bit sets, 32 bits a word --

	public static int[] newBitSet(final int bits, final boolean set) {
		// Rounds up to whole words: 33 bits take 2 ints. When set is true, the spare bits past the
		// end are set as well.
		final int[] a = new int[bits + 31 >> 5];
		if (set) {
			fill(a, -1);
		}
		return a;
	}

	public static boolean getBit(final int[] bits, final int i) {
		// Word i >> 5, bit i & 31; for example bit 37 is bit 5 of word 1.
		return (bits[i >> 5] & 1 << (i & 31)) != 0;
	}

	public static void setBit(final int[] bits, final int i, final boolean on) {
		if (on) {
			bits[i >> 5] |= 1 << (i & 31);
		} else {
			bits[i >> 5] &= ~(1 << (i & 31));
		}
	}

	public static void setFlag(final int[] bits, final int i, final boolean on) {
		setBit(bits, i, on);
	}
}
