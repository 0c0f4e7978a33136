/*
 * Drives the static GameSettings menu system with a Stub scene that logs each callback it receives
 * in call order. The tests check that queued events go to the scene before the built-in handling,
 * that closing screen 9 starts and resumes play, that flags and values survive a save and reload
 * of the "settings" record store, that a negative command state hides conditional items, and that
 * only a higher score counts as a new best.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameSettingsTest {

	/** A scene that writes down what the menus call and handles command 50 only. */
	static final class Stub implements Scene {
		/**
		 * Each entry ends in a space, so a whole test's calls compare as one string.
		 */
		final StringBuffer log = new StringBuffer();
		/**
		 * getCommandState returns this for every key, so one field turns all item conditions off
		 * (-1) or on (1) at once.
		 */
		int state;

		public boolean onCommand(final int cmd, final int argument) {
			log.append("cmd ").append(cmd).append(' ');
			// Returning true claims the command; the expected log shows command 50 followed by no
			// screen change, while the other commands go on to enter one.
			return cmd == 50;
		}

		public void enterScene(final int sceneId, final int previousId) {
			log.append("enter ").append(sceneId).append(' ');
		}

		public int getCommandState(final int key, final int param) {
			return state;
		}

		public void startLevel(final boolean showLoading) {
			log.append("start ").append(showLoading).append(' ');
		}

		public void onResume(final boolean redraw) {
			log.append("resume ").append(redraw).append(' ');
		}

		public void resetMenuState() {
			log.append("resetMenu ");
		}

		public void resetSelection() {
			log.append("resetSelection ");
		}

		public boolean handleMapInput() {
			return false;
		}

		public void init() {
		}

		public void update() {
		}

		public void paint(final Graphics g) {
		}

		public long getTimeStep() {
			return 42;
		}

		public void drawBackground(final Graphics g, final int screen, final int x) {
		}

		public int drawScreen(final Graphics g, final int screen, final int item, final int offsetX) {
			return 0;
		}

		public boolean drawMenuItem(final Graphics g, final int font, final String text, final int x, final int y,
				final int anchor) {
			return false;
		}

		public void onSizeChanged() {
		}

		public void onDialogResult(final int dialog, final int button, final int action) {
		}
	}

	private Stub scene;

	@Before
	public void setUp() {
		Midp.init();
		scene = new Stub();
		GameSettings.start(scene, null, null);
		// GameSettings is static and start already logs calls, so the log is cleared to leave only
		// the test's own calls.
		scene.log.setLength(0);
	}

	@Test
	public void eventsGoToTheSceneFirstThenTheBuiltIns() {
		GameSettings.showScreen(0, false);
		GameSettings.postEvent(50, 3);
		GameSettings.postEvent(6, 14);
		// Posted events run here in the order they were posted; 6 with argument 14 enters screen
		// 14.
		GameSettings.processQueue();
		assertEquals(14, GameSettings.getScreen());
		GameSettings.postEvent(7, 4);
		GameSettings.postEvent(1, 0);
		GameSettings.processQueue();
		// The last event, 1, brings the menu back to screen 0 after 7 entered screen 4.
		assertEquals(0, GameSettings.getScreen());
		GameSettings.postEvent(8, 5);
		GameSettings.processQueue();
		GameSettings.closeScreen(1);
		GameSettings.processQueue();
		// The first "enter 0" comes from showScreen directly, before any queue processing.
		assertEquals("enter 0 cmd 50 cmd 6 enter 14 cmd 7 enter 4 cmd 1 enter 0 cmd 8 enter 5 enter 0 ",
				scene.log.toString());
	}

	@Test
	public void closeScreenNineStartsTheLevelAndResumes() {
		GameSettings.showScreen(5, false);
		GameSettings.closeScreen(9);
		GameSettings.processQueue();
		assertFalse(GameSettings.isMenuActive());
		// Closing with 9 starts the level with showLoading true and then resumes with a redraw,
		// leaving no menu open.
		assertEquals("enter 5 start true resume true ", scene.log.toString());
	}

	@Test
	public void settingsSurviveSaveAndLoad() throws Exception {
		try {
			RecordStore.deleteRecordStore("settings");
		} catch (final Exception e) {
			// none saved yet
		}
		scene = new Stub();
		GameSettings.start(scene, null, null);
		// With no saved record, start resets the menu and the selection; the second start below,
		// with a record saved, logs nothing.
		assertEquals("resetMenu resetSelection ", scene.log.toString());
		GameSettings.setFlag(44, 3, true);
		GameSettings.setFlag(11, 40, true);
		GameSettings.setValue(38, 1234);
		GameSettings.save();
		// Clearing the value after the save means the 1234 read back later can only have come from
		// the reload.
		GameSettings.setValue(38, 0);
		scene = new Stub();
		GameSettings.start(scene, null, null);
		assertEquals("", scene.log.toString());
		assertTrue(GameSettings.getFlag(44, 3));
		assertFalse(GameSettings.getFlag(44, 4));
		// Flag bit 40 lies in the second 32 bit word at bit 40 - 32 = 8, which is the value the
		// assert expects getStat(11) to return.
		assertEquals(1 << 8, GameSettings.getStat(11));
		assertEquals(1234, GameSettings.getValue(38));
	}

	@Test
	public void conditionsHideItems() {
		scene.state = -1;
		GameSettings.selectItem(6, GameSettings.indexOfId(6, 212));
		GameSettings.showScreen(6, false);
		// With the state -1, item 212 is hidden, so showing the screen moves the selection to item
		// 211.
		assertEquals(GameSettings.indexOfId(6, 211), GameSettings.getSelection());
		GameSettings.showScreen(GameSettings.PAUSE, false);
		pressDown();
		// In the pause menu, down from item 0 skips the hidden item 1 and lands on 2; with the
		// state 1 it stops at 1.
		assertEquals(2, GameSettings.getSelection());
		scene.state = 1;
		GameSettings.setSelection(0);
		pressDown();
		assertEquals(1, GameSettings.getSelection());
	}

	private static void pressDown() {
		GraphicsUtil.keyEvent(GraphicsUtil.KEY_DOWN, true);
		// The frame step latches the press so that update sees it; the key is released afterwards
		// so the next call is a new press.
		GraphicsUtil.nextFrame();
		GameSettings.update();
		GraphicsUtil.keyEvent(GraphicsUtil.KEY_DOWN, false);
	}

	@Test
	public void submitScoreKeepsTheBest() {
		// Clearing value 64 + 5 lets the first submit of 100 count as a best; an equal score
		// returns false, and only 150 replaces it.
		GameSettings.setValue(64 + 5, 0);
		assertTrue(GameSettings.submitScore(5, 100, null, 1));
		assertFalse(GameSettings.submitScore(5, 100, null, 1));
		assertTrue(GameSettings.submitScore(5, 150, null, 1));
		assertFalse(GameSettings.submitScore(5, 50, null, 1));
		GameSettings.openScoreBoard();
		// Opening the scoreboard fills text 309 with the stored best.
		assertEquals("Best score 150", Lookup.getText(309));
	}
}
