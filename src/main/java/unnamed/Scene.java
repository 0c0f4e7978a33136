/*
 * Declares the operations a scene must provide: setup, per-tick update and painting, a time step,
 * scene changes, commands and their state, menu and background drawing, map input, resume and
 * resize, dialog results, level start and selection resets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the game loop and the menus call on the running scene (GameScreen).
 */
public interface Scene {

	void init();

	void update();

	void paint(Graphics g);

	long getTimeStep();

	void enterScene(int sceneId, int previousId);

	boolean onCommand(int cmd, int argument);

	int getCommandState(int key, int param);

	void drawBackground(Graphics g, int screen, int x);

	int drawScreen(Graphics g, int screen, int item, int offsetX);

	boolean drawMenuItem(Graphics g, int font, String text, int x, int y, int anchor);

	boolean handleMapInput();

	void onResume(boolean redraw);

	void onSizeChanged();

	void onDialogResult(int dialog, int button, int action);

	void startLevel(boolean showLoading);

	void resetMenuState();

	void resetSelection();
}
