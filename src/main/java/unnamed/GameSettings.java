package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameSettings {

	public static int focusedItem = -1;

	public static void postEvent(final int code, final int arg) {
	}

	public static void addReward(final int code, final int arg) {
	}

	public static void showScreen(final int screen, final boolean flag) {
	}

	public static void closeScreen(final int code) {
	}

	public static void showDialog(final String title, final String text, final int dialog, final int action, final int next) {
	}

	public static void showLoading(final int text) {
	}

	public static void hideLoading() {
	}

	public static void playSound(final int id) {
	}

	public static boolean submitScore(final int level, final int score, final String name, final int kind) {
		return false;
	}

	public static void openScoreBoard() {
	}

	public static boolean getFlag(final int group, final int bit) {
		return false;
	}

	public static void setFlag(final int group, final int bit, final boolean on) {
	}

	public static boolean isUnlocked(final int group, final int bit) {
		return getFlag(group, bit);
	}

	public static void setUnlocked(final int group, final int bit, final boolean on) {
		setFlag(group, bit, on);
	}

	public static int getStat(final int i) {
		return 0;
	}

	public static int getValue(final int i) {
		return 0;
	}

	public static void setValue(final int i, final int v) {
	}

	public static void save() {
	}

	public static int getScreen() {
		return -1;
	}

	public static int getMode() {
		return 0;
	}

	public static int getStage() {
		return -1;
	}

	public static int getMenuState() {
		return 0;
	}

	public static int getMenuTick() {
		return 0;
	}

	public static int getSelection() {
		return 0;
	}

	public static void setSelection(final int item) {
	}

	public static void selectItem(final int screen, final int item) {
	}

	public static int indexOfCommand(final int screen, final int id) {
		return -1;
	}

	public static void addItem(final int screen, final int text, final int type, final int value, final int flags) {
	}

	public static int getItemType(final int screen, final int item) {
		return -1;
	}

	public static int getItemValue(final int screen, final int item) {
		return -1;
	}

	public static void setItemValue(final int screen, final int item, final int value) {
	}

	public static int getItemCount(final int screen) {
		return 0;
	}

	public static int findItem(final int screen, final int value) {
		return -1;
	}

	public static void refreshScreen(final int screen) {
	}

	public static void resetMenu() {
	}

	public static int getTop() {
		return 0;
	}

	public static int getTopPadding() {
		return 0;
	}

	public static void addTopPadding(final int px) {
	}

	public static void setBottom(final int y) {
	}

	public static void setItemSpacing(final int px) {
	}

	public static int getMenuWidth() {
		return GraphicsUtil.getWidth() - 8;
	}

	public static int getLineHeight(final int font, final int screen) {
		return GraphicsUtil.getFontHeight(font);
	}

	public static void wrapText(final Vector out, final int font, final String text, final int width) {
		out.addElement(text);
	}

	public static void drawLines(final Graphics g, final Vector lines, final int x, final int y, final int anchor,
			final int font, final int shadowFont) {
	}

	static void start(final Scene scene, final GameCanvas canvas) {
	}

	static boolean isMenuActive() {
		return false;
	}

	static void update() {
	}

	static void processQueue() {
	}

	static void paint(final Graphics g) {
	}
}
