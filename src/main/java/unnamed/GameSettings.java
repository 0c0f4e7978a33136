package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The menus, the dialog box, the loading screen, the event queue and the settings saved in one
 * RMS record.
 *
 * Menu data (menus.txt): table 1000 has a row per screen (id, title text, body text, command of
 * the Back key; -1 for none), table 1001 a row per item (screen, text, command, value, condition,
 * id). An item whose condition the scene answers -1 to is hidden. Table 1002 gives a sound id its
 * tone (id, MIDI note, ms). Queued events go to the scene first; the codes it leaves are built in:
 * 1 back (from the main menu it ends the game), 6 open screen, 7 replace the screen, 8 open the
 * screen over the main menu.
 */
public final class GameSettings {

	/** The menu that a soft key opens in play. */
	static final int PAUSE = 20;

	/** Words of the record: flag group g is words g-1 and g; the best score of level l is word SCORES + l. */
	private static final int SIZE = 96;
	/**
	 * Levels 0 to 31 fit: word 64 + 31 is the last of the 96.
	 */
	private static final int SCORES = 64;
	private static final String STORE = "settings";

	/**
	 * FIRE, keypad 5 (bit 10) or the left soft key confirms.
	 */
	private static final int SELECT = GraphicsUtil.KEY_FIRE | 1 << 10 | GraphicsUtil.KEY_SOFT_LEFT;

	/** The item being drawn while drawMenuItem runs, else -1. */
	public static int focusedItem = -1;

	private static Scene scene;
	private static GameCanvas canvas;
	private static Graphics graphics;
	private static final int[] data = new int[SIZE];
	private static final Hashtable screens = new Hashtable();
	/**
	 * The shown screens, the top one last; empty in play.
	 */
	private static final Vector stack = new Vector();
	/**
	 * Pending {code, arg} pairs; code -1 is a screen close.
	 */
	private static final Vector queue = new Vector();
	private static int menuTick;
	private static int bestScore;

	private static String dialogTitle;
	private static final Vector dialogLines = new Vector();
	private static int dialogId;
	private static int dialogAction;
	private static int dialogNext;

	/**
	 * A menu screen: its texts, its items {text, command, value, condition, id}, and the
	 * selection and layout the scene sets.
	 */
	private static final class Screen {
		int id;
		int title = -1;
		int body = -1;
		int back = -1;
		final Vector items = new Vector();
		final Vector lines = new Vector();
		int selection;
		int padding;
		int bottom;
		int spacing;
	}

	/**
	 * Builds the screens from the data, loads the settings and, on the first run, resets them
	 * through the scene.
	 */
	static void start(final Scene s, final GameCanvas c, final Graphics g) {
		scene = s;
		canvas = c;
		graphics = g;
		// All state here is static, so what an earlier start left is cleared.
		screens.clear();
		stack.removeAllElements();
		queue.removeAllElements();
		dialogTitle = null;
		for (int i = 0; i < Lookup.count(1000); i++) {
			// screen() makes a screen on first use, so rows of either table may come in any order.
			final Screen screen = screen(Lookup.get(1000, i, 0));
			screen.title = Lookup.get(1000, i, 1);
			screen.body = Lookup.get(1000, i, 2);
			screen.back = Lookup.get(1000, i, 3);
		}
		for (int i = 0; i < Lookup.count(1001); i++) {
			final int[] item = new int[5];
			for (int j = 0; j < 5; j++) {
				// Column 0 is the screen; columns 1 to 5 become {text, command, value, condition,
				// id}.
				item[j] = Lookup.get(1001, i, j + 1);
			}
			screen(Lookup.get(1001, i, 0)).items.addElement(item);
		}
		for (int i = 0; i < Lookup.count(324); i++) {
			// Screen 14 gets one item per row of table 324: text from column 0, value the row
			// index, command, id and condition 0, so it is always shown.
			addItem(14, Lookup.get(324, i, 0), 0, i, 0);
		}
		if (!load()) {
			// With no saved record the scene puts its defaults into the data.
			scene.resetMenuState();
			scene.resetSelection();
		}
	}

	static boolean isMenuActive() {
		return !stack.isEmpty() || dialogTitle != null;
	}

	/**
	 * One menu or dialog frame: keys move the selection, FIRE queues the item's command, Back
	 * the screen's.
	 */
	static void update() {
		menuTick++;
		if (dialogTitle != null) {
			// While a dialog is up only the select keys are read; the menu under it does not move.
			if (GraphicsUtil.isKeyPressed(SELECT)) {
				dialogTitle = null;
				scene.onDialogResult(dialogId, 0, dialogAction);
				// 254 as the next screen resumes play instead of opening a screen.
				if (dialogNext == 254) {
					resume();
				} else {
					open(dialogNext);
				}
			}
			return;
		}
		final Screen s = current();
		// When the scene takes the input itself the arrows and Back are left to it; select is
		// still read.
		if (!scene.handleMapInput()) {
			if (GraphicsUtil.isUpPressed()) {
				move(s, -1);
			} else if (GraphicsUtil.isDownPressed()) {
				move(s, 1);
			} else if (GraphicsUtil.isBackPressed() && s.back >= 0) {
				postEvent(s.back, 0);
			}
		}
		// A hidden or out-of-range selection queues nothing.
		if (GraphicsUtil.isKeyPressed(SELECT) && s.selection < s.items.size() && isVisible(s, s.selection)) {
			final int[] item = (int[]) s.items.elementAt(s.selection);
			postEvent(item[1], item[2]);
		}
	}

	/**
	 * Runs the queued events and screen closes in order; those they queue run too.
	 */
	static void processQueue() {
		while (!queue.isEmpty()) {
			// Taken from the front, so events run in the order posted, also those posted while
			// this loop runs.
			final int[] e = (int[]) queue.elementAt(0);
			queue.removeElementAt(0);
			// Negative codes are the closes queued by closeScreen.
			if (e[0] < 0) {
				close(e[1]);
			} else if (!scene.onCommand(e[0], e[1])) {
				switch (e[0]) {
					case 1:
						close(1);
						break;
					case 6:
						open(e[1]);
						break;
					case 7:
					case 8: {
						// Read before the stack changes, so enter gets the screen being left.
						final int previous = getScreen();
						if (e[0] == 7) {
							// 7 replaces the top screen with the new one.
							stack.removeElementAt(stack.size() - 1);
						} else {
							stack.removeAllElements();
							// 8 to screen 0 leaves just the main menu; any other screen goes on
							// top of it, so Back returns there.
							if (e[1] != 0) {
								stack.addElement(screen(0));
							}
						}
						stack.addElement(screen(e[1]));
						enter(previous);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	public static void postEvent(final int code, final int arg) {
		queue.addElement(new int[] { code, arg });
	}

	public static void addReward(final int code, final int arg) {
		postEvent(code, arg);
	}

	public static void showScreen(final int screen, final boolean flag) {
		open(screen);
	}

	/**
	 * 9 starts the chosen level and returns to the game; 1 goes back one screen. Runs with the
	 * queue.
	 */
	public static void closeScreen(final int code) {
		// Queued rather than run at once, so the close comes after the events posted before it.
		queue.addElement(new int[] { -1, code });
	}

	private static void open(final int id) {
		// -1 when the menu is opened from play.
		final int previous = getScreen();
		stack.addElement(screen(id));
		enter(previous);
	}

	private static void enter(final int previous) {
		final Screen s = current();
		// menuTick restarts for every screen entered, also on returning to one below.
		menuTick = 0;
		s.lines.removeAllElements();
		if (s.body >= 0) {
			// The body is rewrapped on every entry, so it follows the current width.
			wrapText(s.lines, 5, Lookup.getText(s.body), getMenuWidth());
		}
		scene.enterScene(s.id, previous);
		// After the scene has set the screen up, a hidden selection moves to a shown item.
		refreshScreen(s.id);
	}

	private static void close(final int code) {
		// 9 leaves the menus altogether and starts the level.
		if (code == 9) {
			scene.startLevel(true);
			stack.removeAllElements();
		} else {
			final Screen s = current();
			// Back from the main menu as the only screen ends the game instead of emptying the
			// stack.
			if (stack.size() == 1 && s.id == 0) {
				if (canvas != null) {
					canvas.exit();
				}
				return;
			}
			stack.removeElementAt(stack.size() - 1);
			// The screen below is entered again with the closed screen as previous.
			if (!stack.isEmpty()) {
				enter(s.id);
				return;
			}
		}
		// The stack is empty here, so play resumes.
		resume();
	}

	private static void resume() {
		scene.onResume(true);
	}

	public static void showDialog(final String title, final String text, final int dialog, final int action,
			final int next) {
		dialogTitle = title;
		dialogLines.removeAllElements();
		// Wraps 8 pixels inside the menu width, as the box runs from x 4 to w - 4.
		wrapText(dialogLines, 5, text, getMenuWidth() - 8);
		dialogId = dialog;
		dialogAction = action;
		dialogNext = next;
	}

	/**
	 * Shows the loading caption at once, as the level loads before the next frame.
	 */
	public static void showLoading(final int text) {
		if (canvas != null) {
			clear(graphics);
			GraphicsUtil.drawString(graphics, 5, Lookup.getText(text), GraphicsUtil.getWidth() >> 1,
					GraphicsUtil.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			// Flushed at once, outside the loop's paint.
			canvas.flushGraphics();
		}
	}

	public static void hideLoading() {
		// The loop paints the next frame.
	}

	public static void playSound(final int id) {
		final int row = Lookup.findRow(1002, 0, id);
		if (row >= 0) {
			try {
				// Volume 80 of 100. Devices without tones throw and the sound is skipped.
				Manager.playTone(Lookup.get(1002, row, 1), Lookup.get(1002, row, 2), 80);
			} catch (final Exception e) {
				// No sound on this device.
			}
		}
	}

	/**
	 * Keeps the best score of each level; true on a new best.
	 */
	public static boolean submitScore(final int level, final int score, final String name, final int kind) {
		// Scores start at 0, so only a positive score can be a first best. level must be 0 to 31.
		if (score <= data[SCORES + level]) {
			return false;
		}
		// Kept in memory; it reaches the record on save.
		data[SCORES + level] = score;
		// Kept for openScoreBoard.
		bestScore = score;
		return true;
	}

	/**
	 * Puts the new best score into the title of the score screen, 12.
	 */
	public static void openScoreBoard() {
		Lookup.setParam(screen(12).title, String.valueOf(bestScore));
	}

	// -- Saved settings --

	/**
	 * Reads the record into the settings; false when there is none yet.
	 */
	private static boolean load() {
		// Cleared first, so a missing or short record leaves zeros in the words not read.
		Lookup.fill(data, 0);
		try {
			// true creates the store when there is none.
			final RecordStore rs = RecordStore.openRecordStore(STORE, true);
			final boolean found = rs.getNumRecords() > 0;
			if (found) {
				// Record ids start at 1; the store holds one record.
				final byte[] b = rs.getRecord(1);
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				// A record shorter than SIZE words is read as far as it goes; trailing bytes short
				// of a word are ignored.
				for (int i = 0; i < SIZE && i < b.length >> 2; i++) {
					data[i] = in.readInt();
				}
			}
			rs.closeRecordStore();
			return found;
		} catch (final Exception e) {
			// Any store or read error counts as no record, so the scene resets the settings.
			return false;
		}
	}

	public static void save() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			// Always writes all SIZE words, 384 bytes.
			for (int i = 0; i < SIZE; i++) {
				out.writeInt(data[i]);
			}
			final byte[] b = bytes.toByteArray();
			final RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// The first save adds record 1; later ones overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (final Exception e) {
			// The settings stay in memory.
		}
	}

	public static boolean getFlag(final int group, final int bit) {
		// Bit 37 of group 3 is bit 5 of word 3: 3 - 1 + 37 / 32 = 3 and 37 & 31 = 5. >>> reads bit
		// 31 as 1, not as a sign.
		return (data[group - 1 + (bit >> 5)] >>> (bit & 31) & 1) != 0;
	}

	public static void setFlag(final int group, final int bit, final boolean on) {
		final int i = group - 1 + (bit >> 5);
		if (on) {
			data[i] |= 1 << (bit & 31);
		} else {
			data[i] &= ~(1 << (bit & 31));
		}
	}

	public static void setUnlocked(final int group, final int bit, final boolean on) {
		setFlag(group, bit, on);
	}

	public static int getStat(final int i) {
		return data[i];
	}

	public static int getValue(final int i) {
		return data[i];
	}

	public static void setValue(final int i, final int v) {
		data[i] = v;
	}

	// -- Screens and items --

	private static Screen screen(final int id) {
		final Integer key = new Integer(id);
		Screen s = (Screen) screens.get(key);
		// An unknown id gets an empty screen, so this never returns null.
		if (s == null) {
			s = new Screen();
			s.id = id;
			screens.put(key, s);
		}
		return s;
	}

	private static Screen current() {
		// null in play; the methods that use the current screen need a menu shown.
		return stack.isEmpty() ? null : (Screen) stack.lastElement();
	}

	private static int[] item(final int screen, final int i) {
		final Vector items = screen(screen).items;
		// Out of range gives null; the getters turn that into -1.
		return i >= 0 && i < items.size() ? (int[]) items.elementAt(i) : null;
	}

	private static boolean isVisible(final Screen s, final int i) {
		final int[] item = (int[]) s.items.elementAt(i);
		// Condition 0 always shows the item; otherwise the scene is asked with the condition and
		// the item's value.
		return item[3] == 0 || scene.getCommandState(item[3], item[2]) != -1;
	}

	/**
	 * Moves the selection to the next shown item in the direction of step, if there is one.
	 */
	private static void move(final Screen s, final int step) {
		// Stops at the ends without wrapping; with no shown item that way the selection stays.
		for (int i = s.selection + step; i >= 0 && i < s.items.size(); i += step) {
			if (isVisible(s, i)) {
				s.selection = i;
				return;
			}
		}
	}

	public static int getScreen() {
		final Screen s = current();
		return s == null ? -1 : s.id;
	}

	/**
	 * 1 while menus are shown, 0 in play.
	 */
	public static int getMenuState() {
		return stack.isEmpty() ? 0 : 1;
	}

	/**
	 * Frames since the current screen was entered.
	 */
	public static int getMenuTick() {
		return menuTick;
	}

	public static int getSelection() {
		return current().selection;
	}

	public static void setSelection(final int item) {
		selectItem(getScreen(), item);
	}

	public static void selectItem(final int screen, final int item) {
		// An index outside the screen's items is ignored.
		if (item >= 0 && item < getItemCount(screen)) {
			screen(screen).selection = item;
		}
	}

	/**
	 * The first item of the screen whose field (of {text, command, value, condition, id}) holds v, or
	 * -1.
	 */
	private static int find(final int screen, final int field, final int v) {
		final Vector items = screen(screen).items;
		for (int i = 0; i < items.size(); i++) {
			if (((int[]) items.elementAt(i))[field] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first item of the screen with this id, or -1.
	 */
	public static int indexOfId(final int screen, final int id) {
		return find(screen, 4, id);
	}

	/**
	 * Adds an item whose command and id are type and whose condition is flags.
	 */
	public static void addItem(final int screen, final int text, final int type, final int value, final int flags) {
		// The type fills both the command and the id fields, so indexOfId finds the item by its
		// command.
		screen(screen).items.addElement(new int[] { text, type, value, flags, type });
	}

	public static int getItemType(final int screen, final int item) {
		final int[] it = item(screen, item);
		return it == null ? -1 : it[1];
	}

	public static int getItemValue(final int screen, final int item) {
		final int[] it = item(screen, item);
		return it == null ? -1 : it[2];
	}

	public static void setItemValue(final int screen, final int item, final int value) {
		item(screen, item)[2] = value;
	}

	public static int getItemCount(final int screen) {
		return screen(screen).items.size();
	}

	public static int findItem(final int screen, final int value) {
		return find(screen, 2, value);
	}

	/**
	 * Moves the selection to the first shown item when the selected one is hidden.
	 */
	public static void refreshScreen(final int screen) {
		final Screen s = screen(screen);
		// An out-of-range selection also counts as hidden.
		if (s.selection < s.items.size() && isVisible(s, s.selection)) {
			return;
		}
		for (int i = 0; i < s.items.size(); i++) {
			if (isVisible(s, i)) {
				s.selection = i;
				return;
			}
		}
		// With no shown item the selection falls back to 0, and update ignores select on it.
		s.selection = 0;
	}

	/**
	 * Puts back the layout of the current screen: no padding, spacing or bottom of its own.
	 */
	public static void resetMenu() {
		final Screen s = current();
		s.padding = 0;
		s.spacing = 0;
		s.bottom = 0;
	}

	/**
	 * The y where a screen's content starts, below its title.
	 */
	public static int getTop() {
		// The title is drawn at y 3 in font 1; 6 leaves 3 pixels under it.
		return GraphicsUtil.getFontHeight(1) + 6;
	}

	public static int getTopPadding() {
		return current().padding;
	}

	public static void addTopPadding(final int px) {
		current().padding += px;
	}

	public static void setBottom(final int y) {
		current().bottom = y;
	}

	public static void setItemSpacing(final int px) {
		current().spacing = px;
	}

	public static int getMenuWidth() {
		// 4 pixels of margin on each side.
		return GraphicsUtil.getWidth() - 8;
	}

	public static int getLineHeight(final int font, final int screen) {
		return GraphicsUtil.getFontHeight(font) + screen(screen).spacing;
	}

	// -- Drawing --

	/**
	 * Appends the lines of text that fit width, broken at spaces and at '\n'.
	 */
	public static void wrapText(final Vector out, final int font, final String text, final int width) {
		final int n = text.length();
		int start = 0;
		while (start < n) {
			int end = start;
			int space = -1;
			// A line ends at '\n', at the end of the text, or at the last space once it is too
			// wide. A word with no space before it on the line stays whole even past width.
			while (end < n && text.charAt(end) != '\n') {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				if (space > start && GraphicsUtil.stringWidth(text.substring(start, end + 1), font) > width) {
					// The space is left out; the next line starts after it.
					end = space;
					break;
				}
				end++;
			}
			out.addElement(text.substring(start, end));
			// Skips the '\n' or space that ended the line. Text ending in '\n' adds no empty last
			// line, and empty text adds no line.
			start = end + 1;
		}
	}

	/**
	 * Draws lines one under another over a shadow one pixel down and right; BASELINE or VCENTER
	 * centres the block on y.
	 */
	public static void drawLines(final Graphics g, final Vector lines, final int x, int y, final int anchor,
			final int font, final int shadowFont) {
		final int h = GraphicsUtil.getFontHeight(font);
		if ((anchor & (Graphics.BASELINE | Graphics.VCENTER)) != 0) {
			// Moves up half the block: 3 lines of 12 pixels start 18 above y.
			y -= lines.size() * h >> 1;
		}
		// Each line is drawn by its top, keeping only the horizontal part of the anchor.
		final int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
		for (int i = 0; i < lines.size(); i++) {
			final String line = (String) lines.elementAt(i);
			GraphicsUtil.drawString(g, shadowFont, line, x + 1, y + 1, across);
			GraphicsUtil.drawString(g, font, line, x, y, across);
			y += h;
		}
	}

	private static void clear(final Graphics g) {
		// Undoes any translation so the clear covers the whole screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GraphicsUtil.getWidth(), GraphicsUtil.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, GraphicsUtil.getWidth(), GraphicsUtil.getHeight());
	}

	/**
	 * Draws the current menu, then the dialog box over it or over the last game frame.
	 */
	static void paint(final Graphics g) {
		final int w = GraphicsUtil.getWidth();
		final int h = GraphicsUtil.getHeight();
		final Screen s = current();
		if (s != null) {
			clear(g);
			scene.drawBackground(g, s.id, 0);
			final int drawn = scene.drawScreen(g, s.id, s.selection, 0);
			// The scene may leave a translation and clip; both are reset before the menu's own
			// text.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, w, h);
			// 2 in the scene's answer means it drew the title itself, 1 that it drew the items.
			if ((drawn & 2) == 0 && s.title >= 0) {
				GraphicsUtil.drawString(g, 1, Lookup.getText(s.title), w >> 1, 3, Graphics.HCENTER | Graphics.TOP);
			}
			final int top = getTop() + s.padding;
			drawLines(g, s.lines, w >> 1, top, Graphics.HCENTER | Graphics.TOP, 5, 8);
			if ((drawn & 1) == 0) {
				// Items start one blank line below the body text.
				drawItems(g, s, top + (s.lines.isEmpty() ? 0 : (s.lines.size() + 1) * GraphicsUtil.getFontHeight(5)));
			}
			final int bar = GraphicsUtil.getUsableHeight();
			g.setColor(0);
			// Blacks out the bar under the usable height before the soft key labels.
			g.fillRect(0, bar, w, h - bar);
			GraphicsUtil.drawString(g, 7, Lookup.getText(315), 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
			if (s.back >= 0) {
				GraphicsUtil.drawString(g, 7, Lookup.getText(316), w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		if (dialogTitle != null) {
			final int lineH = GraphicsUtil.getFontHeight(5);
			final int boxH = GraphicsUtil.getFontHeight(1) + dialogLines.size() * lineH + 10;
			// h - boxH >> 1 is (h - boxH) / 2, as - binds before >>, so the box is centred.
			final int y = h - boxH >> 1;
			g.setColor(0x000040);
			g.fillRect(4, y, w - 8, boxH);
			g.setColor(0xFFFFFF);
			// drawRect covers one pixel more than its width and height, so w - 9 and boxH - 1
			// frame the fill exactly.
			g.drawRect(4, y, w - 9, boxH - 1);
			GraphicsUtil.drawString(g, 1, dialogTitle, w >> 1, y + 3, Graphics.HCENTER | Graphics.TOP);
			drawLines(g, dialogLines, w >> 1, y + 6 + GraphicsUtil.getFontHeight(1), Graphics.HCENTER | Graphics.TOP,
					5, 8);
			GraphicsUtil.drawString(g, 7, Lookup.getText(308), 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Draws the shown items from top down to the screen's bottom, scrolled so the selected one
	 * shows; the selected one on a bar in font 6.
	 */
	private static void drawItems(final Graphics g, final Screen s, final int top) {
		final int lineH = getLineHeight(5, s.id);
		// At least one row even when the space is less than a line.
		final int rows = Math.max(1, ((s.bottom > 0 ? s.bottom : GraphicsUtil.getUsableHeight()) - top) / lineH);
		int rank = 0;
		// rank counts the shown items before the selection.
		for (int i = 0; i < s.selection; i++) {
			if (isVisible(s, i)) {
				rank++;
			}
		}
		// Scrolls only as far as needed to put the selection on the last row: rank 7 with 5 rows
		// shows ranks 3 to 7.
		final int first = Math.max(0, rank - rows + 1);
		rank = 0;
		for (int i = 0; i < s.items.size(); i++) {
			if (!isVisible(s, i)) {
				continue;
			}
			final int row = rank++ - first;
			if (row < 0 || row >= rows) {
				continue;
			}
			final int y = top + row * lineH;
			final int font = i == s.selection ? 6 : 5;
			final String text = Lookup.getText(((int[]) s.items.elementAt(i))[0]);
			// Centred: (width - text width) / 2, as - binds before >>.
			final int x = GraphicsUtil.getWidth() - GraphicsUtil.stringWidth(text, font) >> 1;
			if (i == s.selection) {
				g.setColor(0x203060);
				g.fillRect(2, y, GraphicsUtil.getWidth() - 4, GraphicsUtil.getFontHeight(font));
			}
			// Lets the scene's drawMenuItem see which item it draws.
			focusedItem = i;
			// false from the scene draws the plain text.
			if (!scene.drawMenuItem(g, font, text, x, y, Graphics.TOP | Graphics.LEFT)) {
				GraphicsUtil.drawString(g, font, text, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		focusedItem = -1;
	}
}
