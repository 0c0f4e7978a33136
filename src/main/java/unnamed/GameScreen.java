/*
 * Runs the game scene: a fixed-step simulation loop, player control for each mode, entering and
 * leaving units, HUD and message drawing, the level-select map, and medal and achievement records
 * kept in GameSettings flags. Subclasses supply physics, units and rendering through the abstract
 * methods, and the shared code calls them for positions, velocities, forces and animation.
 * update() turns speedPerTick into whole simulation ticks through an accumulator with 10 fraction
 * bits; each unpaused tick reads keys into PlayerStats flags, steps physics and runs the message
 * timers. paint() draws the world, then the overlays, then the HUD, whose digit caches are static.
 * init() must run first, and resetLevelFlags() (reached through startLevel) must run before update
 * or paint, because it allocates unitPositions, the message slots and the spin bit set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen implements Scene {

	/**
	 * Returned by getState(). getPhase() reads its mode and getActiveIndex() reads its slot, so
	 * the active unit is whichever unit the player controls at the moment.
	 */
	public PlayerStats player;
	/**
	 * Index of the on-foot unit. leaveUnit places this unit beside the vehicle, and switchMode
	 * never counts it in kills.
	 */
	public int currentIndex;
	/**
	 * Targets that animatePanels eases panelTop and panelBottom toward. setPanelSize puts the live
	 * edges off-screen and these targets inside the screen.
	 */
	public int panelTopTarget;
	public int panelBottomTarget;
	private int panelTop;
	private int panelBottom;
	/**
	 * Width of the black wipe over the map preview, in percent of the screen width.
	 * startTrackSwitch sets it to 100 and drawMapScreen takes off 15 per draw.
	 */
	private int flashTimer;
	private boolean mapCameraReset;
	public int levelIndex;
	/**
	 * Map selection. It is read from and given to GameSettings as a menu selection, and it is also
	 * passed to drawLevel, isLevelAvailable and medalFor as a level.
	 */
	private int selectedSlot;
	/**
	 * Level picked on the map. startLevel copies it into levelIndex, and commands 11 and 12 copy
	 * levelIndex back into it.
	 */
	private int chosenLevel;
	/**
	 * Result of GameSettings.submitScore. While it is set, command 13 opens the score board once
	 * and then clears it.
	 */
	private boolean hintPending;
	public int progressLevel;
	public int spawnCount;
	public int rating;
	/**
	 * frame counts update calls made outside the menu; tick counts simulation steps. The two drift
	 * apart whenever speedPerTick is not 1024.
	 */
	public int frame;
	public int tick;
	/**
	 * Frames left before showResult. update calls showResult on the call that reads 0 and keeps
	 * counting down, so any negative value means idle.
	 */
	private int delayTimer;
	private boolean needsColorReset;
	private boolean drawnOnce;
	private boolean inMenu = true;
	/**
	 * Shake and flash countdown. fadeFrames counts down once per paint from fadeTotal, and
	 * fadeStep is the shake amplitude taken from table 340.
	 */
	private int fadeFrames;
	private int fadeTotal;
	private int fadeStep;
	public boolean aborted;
	public boolean interruptible;
	public int kills;
	/**
	 * Text id of a hint that opens as a dialog once messageDuration update calls have passed; -1
	 * means no hint is pending.
	 */
	private int pendingMessage;
	private int messageDuration;
	/**
	 * Static, so the awaited tutorial action and its level survive across scene instances.
	 * onTutorialAction clears it once the action is done.
	 */
	private static int pendingAction = -1;
	private static int pendingActionLevel = -1;
	/**
	 * Row of table 327 whose speed change is in force. Column 4 of that row is its priority, which
	 * is kept in queuedIndex.
	 */
	public int activeMission;
	/**
	 * Simulation speed in 1/1024 ticks per update: 1024 runs one tick per call, and the default
	 * 1300 runs about 1.27.
	 */
	public int speedPerTick;
	private int speedBonus;
	/**
	 * Fractional tick store with 10 fraction bits. Setting it to 1024 guarantees at least one tick
	 * at the next accumulation check.
	 */
	private int accumulator;
	private int ticksToRun;
	public int approachSide;
	public int pendingCheckpoint;
	public int checkpointEvent;
	/**
	 * Time left on timed levels. It starts at table 323 column 23 × 1000 and falls by
	 * getTimeStep() (42) on each unpaused tick.
	 */
	private int timeLeft;
	private boolean hasTimeLimit;
	public boolean timerStopped;
	/**
	 * Path length gathered while the x velocity is 0 or less in modes 1 and 2. More than 2000000
	 * unlocks achievement 8.
	 */
	private int fallDistance;
	public int[][] unitCooldowns;
	public int[] trailPoints;
	/**
	 * Bits of achievements unlocked during this run, bit n for achievement n. pollPending hands
	 * them out lowest first.
	 */
	private int unlockMask;
	/**
	 * Value of computeUnlockMask() taken at level start. Command 13 XORs it with the current mask
	 * to find slot types whose unlock state changed during the run.
	 */
	private int statsMask;
	/**
	 * pairIndex[mode][type] holds the row of table 178 that lets a player in that mode take over a
	 * unit of that type, or -1 when there is none.
	 */
	private int[][] pairIndex;
	private boolean flashActive;
	private boolean shakeActive;
	private int lastTitleId = -1;
	private Vector messageLines;
	public FixedVec2[] unitPositions;
	/**
	 * Per-unit bytes as this code uses them. [0] is the type and [4] marks a unit already entered.
	 * [3] blocks targeting until the unit has once been out of range. [8] is set to 120 when a
	 * persistent vehicle is left, resetPlayer sets [7] to 48, and [6] is set on the active unit
	 * while dashing or swinging.
	 */
	public byte[][] unitState;
	/**
	 * Five message slots, each holding {text id or -1, remaining ticks, flags, start frame}. Flag
	 * value 1 makes the message blink and flag value 2 makes it exclusive.
	 */
	private int[][] timers;
	/**
	 * Each digit buffer holds two halves of equal length. drawHud writes the new value into one
	 * half, redraws only the digits that differ from the other half, then swaps the halves.
	 */
	private static final byte[] currentDigits = new byte[14];
	private static final byte[] targetDigits = new byte[14];
	private static final byte[] timeDigits = new byte[8];
	private static final byte[] multiplierDigits = new byte[4];
	/**
	 * Offset of the half to be written next in the matching digit buffer: either 0 or the half
	 * length.
	 */
	private static int currentHalf = 0;
	private static int targetHalf = 0;
	private static int timeHalf = 0;
	private static int multiplierHalf = 0;
	/**
	 * Values drawn last time; a value equal to its cached one is not redrawn. drawHudBackground
	 * resets these so every field is drawn again.
	 */
	private static int lastCurrent;
	private static int lastTarget;
	private static int lastTimeLeft;
	private static int lastMultiplier;
	private static int lastHealth;
	/**
	 * Shared array that formatTime reuses for its three template parameters.
	 */
	private static final String[] hudStrings = new String[3];
	/**
	 * Bit set of the eight octants the vehicle has pointed into during the current spin. It is
	 * reallocated at each level start.
	 */
	private int[] activeBits;
	/**
	 * Set of 64 bits marking the hint ids already shown in the current level. It is separate from
	 * the persistent flag group 50.
	 */
	private int[] visitedFlags;
	private int lastLevelSeen;
	private int currentHint;
	/**
	 * Key whose release posts pendingKeyAction as event 46; -1 means nothing is waiting.
	 */
	private int pendingKey = -1;
	private int pendingKeyAction = -1;
	/**
	 * Frame at which the active mission's speed fell to its threshold, or -1 until then. The
	 * mission's delay column counts from this frame.
	 */
	private int waveStartFrame;
	/**
	 * Scroller state. scrollKind -1 means nothing scrolls, -2 means the medal row, and any other
	 * value is a text id. scrollPos moves by scrollSpeed between 2 and -scrollRange, pausing
	 * scrollPause frames at each end.
	 */
	public int scrollPos = -1;
	public int scrollY = -1;
	public int scrollRange = -1;
	public int scrollSpeed = -1;
	public int scrollPause = -1;
	public int scrollKind = -1;
	/**
	 * Achievement whose scroll tag is currently set, so the tag is rebuilt only when the focused
	 * achievement changes.
	 */
	private static int lastIconIndex = -1;
	/**
	 * Static scratch vector used by unitDistance and shared by all instances.
	 */
	private static final FixedVec2 scratchVec = new FixedVec2();
	/**
	 * Priority of the mission currently slowing the game. A new mission must beat it to take over,
	 * and -1 lets any mission through.
	 */
	public int queuedIndex = -1;
	/**
	 * Static flag that makes the next drawHud repaint the whole HUD background.
	 */
	private static boolean needsRedraw;
	/**
	 * 43 layout values filled by layoutAll. Paint, the map, the scroller and the result screen
	 * read fixed slots such as 34, 36, 40, 41 and 42.
	 */
	public int[] layout;
	/**
	 * Result screen rows built by buildInfoLines. infoRowEnds holds five pairs of {medal tier,
	 * bottom y of that block}.
	 */
	private Vector infoLines;
	private int[] infoRowEnds;
	/**
	 * Respawn window after a non-forced failure. hoverStartFrame is the frame it began,
	 * hoverTarget is the unit to respawn at or -1, and hoverPower is the percent shown at the
	 * start of the bar.
	 */
	private int hoverTarget = -1;
	private int hoverStartFrame = -1;
	private int hoverPower = 0;
	/**
	 * Set by updateHints when a grab target or aim is usable and not blocked. It is cleared at the
	 * start of each updateHints call and whenever the active unit's status is not 0.
	 */
	public boolean attackReady;
	/**
	 * Records that missions 2 and 3 were cancelled because nothing was usable. updateHints uses it
	 * to cancel only once and to re-apply those missions only after such a cancel.
	 */
	private boolean wasInvalid;
	/**
	 * Frame of the last played effect, used for the 10-frame throttle in triggerEffect.
	 */
	private int lastEventFrame = -1;
	/**
	 * Map camera. drawTrack allocates both vectors and captionLines on first use.
	 */
	private FixedVec2 cameraTarget;
	private FixedVec2 cameraPos;
	private Vector captionLines;
	/**
	 * String last wrapped into captionLines; drawTrack compares it by reference.
	 */
	private String lastCaption;
	/**
	 * Set when scene 0 is entered and cleared by startLevel. isScreenIdle returns it outside the
	 * idle-menu case.
	 */
	private boolean gameOver;

	/**
	 * Adds frames to the result countdown. Starting from the idle value -1, adding n makes
	 * showResult fire on the nth following update call.
	 */
	public final void addDelay(final int amount) {
		this.delayTimer += amount;
	}

	public abstract void enterLevel(int level);

	public abstract void updateActor(PlayerStats player);

	public abstract void onInit();

	public abstract void reloadResources();

	public abstract void onLevelStarted();

	public abstract void setLevelParams(int level);

	public abstract int unitCount();

	public abstract void setEffectVisible(int effect, boolean visible);

	public abstract void getOrientation(FixedVec2 vec);

	public abstract void getPreviousPosition(FixedVec2 vec);

	public abstract void getUnitPoint(int unit, int point, FixedVec2 vec);

	public abstract void getCurrentPosition(FixedVec2 vec);

	public abstract void getPreviousPoint(int point, FixedVec2 vec);

	public abstract void getVelocity(FixedVec2 vec);

	public abstract void getPointVelocity(int point, FixedVec2 vec);

	public abstract int getSpeed();

	public abstract int getUnitRadius(int unit);

	public abstract void getUnitPosition(int unit, FixedVec2 vec);

	public abstract boolean isLevelEnabled(int level);

	public abstract boolean isUnitActive(int unit);

	public abstract boolean isUnitOccupied(int unit);

	public abstract boolean isUnitVisible(int unit);

	public abstract boolean needsRespawn(int unit);

	public abstract void respawnUnit(int unit);

	public abstract int getUnitStatus(int unit);

	public abstract void setUnitVisible(int unit, boolean visible);

	public abstract void setUnitEnabled(int unit, boolean enabled);

	public abstract void attachUnit(int unit, int target, int point, int a, int b, int c, int d);

	public abstract void alignUnit(int unit, int other, int speed);

	public abstract void placeUnitBeside(int unit, int other, int side);

	public abstract void addUnitVelocity(int unit, int vx, int vy, int scale);

	public abstract void startAnimation(int animation, int speed);

	public abstract void playAnimation(int unit, int animation, int speed);

	public abstract void blendAnimation(int unit, int from, int to, int blend, int speed);

	public abstract void setNextPosition(FixedVec2 vec);

	public abstract void setPositionAndOrientation(FixedVec2 position, FixedVec2 orientation);

	public abstract void setOrientation(FixedVec2 vec);

	public abstract void setUnitCollidable(int unit, boolean collidable);

	public abstract void setUnitDelay(int unit, int delay);

	public abstract void detachUnit(int unit);

	public abstract void setUnitPosition(int unit, FixedVec2 vec);

	public abstract void setUnitProperty(int unit, int property, int value);

	public abstract void applyPointForce(int point, FixedVec2 vec);

	/**
	 * Returns the unit's live byte array, so writes through it change unitState.
	 */
	public final byte[] getUnitState(final int unit) {
		return unitState[unit];
	}

	public abstract void spawnEffect(int effect, int count);

	public abstract void emitEffect(int effect, int kind, boolean flag);

	public abstract void setupUnits();

	public abstract int updateAim(int[] vars, int angle);

	public abstract void releaseCharge(int left, int right);

	public abstract void applyThrust(int thrust, int max);

	public abstract boolean isSpinning();

	public abstract void drawLevel(Graphics g, int level);

	public abstract void drawWorld(Graphics g);

	public abstract void prepareFrame();

	public abstract void stepVehicles();

	public abstract void interpolate(int amount);

	public abstract void stepPhysics();

	public abstract void onStart();

	public abstract int resolveFailure(int reason);

	public final void paint(final Graphics g) {
		// Any exception thrown while drawing is caught below, and the rest of that frame is
		// skipped.
		try {
			GraphicsUtil.pushClip(g);
			// Clips away the bottom layout[34] pixels (h − 171), the HUD strip that drawHud
			// paints, so world drawing stops at y 171.
			GraphicsUtil.clipRect(g, 0, 0, GraphicsUtil.getWidth(), GraphicsUtil.getHeight() - layout[34]);
			prepareFrame();
			getState().regenerate();
			int offsetY = 0;
			int flashLevel = 0;
			if (fadeFrames > 0) {
				// flashLevel is 256 only on the first frame of a shake, while fadeFrames still
				// equals fadeTotal; the red flash below needs exactly that value.
				flashLevel = 256 * fadeFrames / fadeTotal;
				if (shakeActive) {
					// The angle (fadeFrames<<10)/fadeTotal >> 2 starts at 256 and shrinks toward 0
					// as the shake runs out; with fadeTotal 10 and fadeFrames 5 it is 128. The
					// sign then flips every frame so the picture jitters.
					int amplitude = GraphicsUtil.sin((fadeFrames << 10) / fadeTotal >> 2) * fadeStep >> 10;
					int shake = (fadeFrames & 1) == 0 ? amplitude * -1 : amplitude;
					// Scales the shake from a 240-pixel reference height to the real height, so 12
					// pixels become 16 on a 320-pixel screen.
					offsetY = shake * ((GraphicsUtil.getHeight() << 10) / 240) >> 10;
					g.translate(0, offsetY);
					g.setColor(0);
					// Paints black over the band the translation uncovers: below the image when it
					// moves up, above it when it moves down.
					if (offsetY < 0) {
						g.fillRect(0, g.getClipHeight(), g.getClipWidth(), -offsetY);
					} else {
						g.fillRect(0, -offsetY, g.getClipWidth(), offsetY);
					}
				}
				fadeFrames--;
			} else {
				flashActive = false;
				shakeActive = false;
			}
			// During the pre-start menu the level preview is drawn. The exception is a stored
			// respawn target, which keeps the world visible.
			if (inMenu && hoverTarget == -1) {
				drawLevel(g, levelIndex);
			} else {
				drawWorld(g);
			}
			// Undoes the shake before the overlays so the HUD and messages stay still.
			g.translate(0, -offsetY);
			if (flashLevel > 0 && flashActive && flashLevel == 256) {
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setColor(16711680);
				g.fillRect(0, 0, clipWidth, clipHeight);
			}
			GraphicsUtil.popClip(g);
			drawRespawnBar(g);
			drawCenterTimer(g);
			drawHud(g);
			checkTutorial();
			// While a hint is pending, the sliding borders at panelTop and panelBottom frame the
			// screen.
			if (pendingMessage >= 0) {
				drawTopBorder(g, 0, panelTop);
				drawBottomBorder(g, 0, panelBottom);
			}
			drawDebugLabel(g);
			drawnOnce = true;
		} catch (Exception e) {
			// drawing errors are ignored
		}
	}

	/**
	 * In modes 1 and 2, shows message 145 (blinking and exclusive) from 50 ticks after the vehicle
	 * got stuck upside down, as recorded in vars[21] by checkStuck. The message is removed once
	 * that count stops or reaches 100, which is when checkStuck throws the player out.
	 */
	private void checkTutorial() {
		final int[] vars = getState().variables;
		if (getPhase() == 1 || getPhase() == 2) {
			if (vars[21] >= 0 && tick - vars[21] < 100) {
				if (tick - vars[21] >= 50 && findTimer(145) < 0) {
					scheduleTimer(145, 100, 3);
					return;
				}
			} else {
				cancelTimer(145);
			}
		}
	}

	/**
	 * Allocates the five message slots once, then frees every slot by setting its text id to -1;
	 * the other columns are overwritten whenever a slot is reused.
	 */
	private void resetTimers() {
		if (this.timers == null) {
			this.timers = new int[5][4];
		}
		for (int i = 0; i < 5; ++i) {
			this.timers[i][0] = -1;
		}
	}

	/**
	 * Puts a message into a free slot, first removing any slot with the same text id. When all
	 * five slots are busy the request is dropped.
	 */
	private void scheduleTimer(final int text, final int duration, final int flags) {
		cancelTimer(text);
		final int[][] timers = this.timers;
		int slot = -1;
		// The loop has no break, so the highest free index wins.
		for (int i = 0; i < 5; ++i) {
			if (timers[i][0] < 0) {
				slot = i;
			}
		}
		if (slot == -1) {
			return;
		}
		final int[] timer = timers[slot];
		timer[0] = text;
		timer[1] = duration;
		timer[2] = flags;
		timer[3] = this.frame;
		if ((flags & 0x2) > 0) {
			// exclusive timers take priority and drop all others
			timer[3] -= Integer.MAX_VALUE / 2;
			for (int i = 0; i < 5; ++i) {
				if (timers[i][3] > 0) {
					timers[i][0] = -1;
				}
			}
		}
	}

	private void cancelTimer(final int text) {
		final int i = findTimer(text);
		if (i >= 0) {
			this.timers[i][0] = -1;
		}
	}

	/**
	 * Returns the slot holding the text id, or -1.
	 */
	private int findTimer(final int text) {
		final int[][] timers = this.timers;
		for (int i = 0; i < 5; ++i) {
			if (timers[i][0] == text) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws the respawn bar during the 50 frames after a non-forced failure; endRun opens that
	 * window.
	 */
	private void drawRespawnBar(final Graphics g) {
		if (hoverStartFrame >= 0 && hoverStartFrame + 50 > frame) {
			final int[] layout = this.layout;
			final int hoverPower = this.hoverPower;
			final int targetPercent = Math.min(getState().getPercent(), 100);
			final int startPercent = Math.min(hoverPower, 100);
			// The shown percent moves from hoverPower to the current percent over 15 frames. With
			// hoverPower 20, a target of 80 and 5 frames elapsed, the factor is (5<<10)/15 = 341,
			// and the bar shows 20 + (60·341 >> 10) = 39.
			final int percent = startPercent
					+ ((targetPercent - startPercent) * Math.min((frame - hoverStartFrame << 10) / 15, 1024) >> 10);
			// fill is the percent in 1/1024 units, so fillW works out to barW × percent / 100.
			final int fill = (percent << 10) / 100;
			final int barW = GraphicsUtil.getWidth() >> 1;
			final int barH = GraphicsUtil.getHeight() - layout[34] >> 5;
			final int x = GraphicsUtil.getWidth() >> 1;
			final int y = GraphicsUtil.getHeight() - layout[34] >> 1;
			final int emptyColor = 2105360;
			final int fillColor = 12632192;
			final int xF = x - (barW >> 1);
			final int yF = y - (barH >> 1);
			final int fillW = barW * fill >> 10;
			Lookup.setParam(11, String.valueOf(percent));
			final int b = GraphicsUtil.getFontHeight(7);
			GraphicsUtil.drawString(g, 7, Lookup.getText(11), x, yF - b, 17);
			// Caption: text 5 when there is no respawn target, 62 when there is one, and 63 once
			// the percent reaches 100.
			if (targetPercent < 100) {
				if (hoverTarget == -1) {
					drawMenuItemText(g, 5, x, yF + barH + (b >> 1), 17);
				} else {
					drawMenuItemText(g, 62, x, yF + barH + (b >> 1), 17);
				}
			} else {
				drawMenuItemText(g, 63, x, yF + barH + (b >> 1), 17);
			}
			// The bar is solid for the first 15 frames, then blinks, showing on frames whose value
			// mod 10 is 6 to 9.
			if (frame < hoverStartFrame + 15 || frame % 10 > 5) {
				g.setColor(0);
				g.drawRect(xF - 1, yF - 1, barW + 1, barH + 1);
				g.setColor(emptyColor);
				g.fillRect(xF + fillW, yF, barW - fillW, barH);
				g.setColor(fillColor);
				g.fillRect(xF, yF, fillW, barH);
			}
		}
	}

	/**
	 * Draws, centred, only the message chosen by findNearestTimer. A message with flag value 1
	 * shows on 8 of every 16 frames.
	 */
	private void drawCenterTimer(final Graphics g) {
		final int i = findNearestTimer();
		if (i >= 0 && ((timers[i][2] & 0x1) == 0 || (frame & 0xF) > 7)) {
			drawMenuItemText(g, timers[i][0], GraphicsUtil.getWidth() >> 1, GraphicsUtil.getHeight() >> 1, 65);
		}
	}

	/**
	 * Picks the occupied slot with the smallest start frame, so exclusive messages (negative
	 * start) come first and older ordinary ones come before newer ones. The downward scan lets the
	 * lowest index win ties. A text id of 0 counts as empty here.
	 */
	private int findNearestTimer() {
		int nearest = Integer.MAX_VALUE;
		int index = -1;
		final int[][] timers = this.timers;
		for (int i = 4; i >= 0; --i) {
			final int[] timer = timers[i];
			if (timer[0] > 0 && timer[3] < nearest) {
				nearest = timer[3];
				index = i;
			}
		}
		return index;
	}

	/**
	 * Only the shown message loses time, one unit per unpaused tick, so queued messages wait their
	 * turn. A duration d lasts d + 1 ticks, and Integer.MAX_VALUE lasts until the message is
	 * cancelled.
	 */
	private void decrementTimer() {
		final int i = findNearestTimer();
		if (i >= 0) {
			final int[] timer = this.timers[i];
			if (--timer[1] < 0) {
				timer[0] = -1;
			}
		}
	}

	/**
	 * Repaints the fixed HUD art for a 176-pixel-wide layout and resets every digit cache and the
	 * energy bar's, so the next drawHud redraws all digits and the bar.
	 */
	private static void drawHudBackground(final Graphics g) {
		int i;
		for (i = 0; i < currentDigits.length; i++) {
			currentDigits[i] = -1;
			targetDigits[i] = -1;
		}
		for (i = 0; i < timeDigits.length; i++) {
			timeDigits[i] = -1;
		}
		for (i = 0; i < multiplierDigits.length; i++) {
			multiplierDigits[i] = -1;
		}
		// After this both halves hold -1, so drawDigits sees every freshly written digit as
		// changed.
		currentHalf = targetHalf = timeHalf = multiplierHalf = 0;
		lastCurrent = lastTarget = lastTimeLeft = lastMultiplier = -1;
		lastHealth = Integer.MIN_VALUE;
		g.setColor(4013373);
		g.fillRect(0, 171, 176, 49);
		g.setColor(5329233);
		for (i = 171; i < 220; i += 2) {
			g.drawLine(0, i, 176, i);
		}
		g.setColor(1710618);
		g.fillRect(0, 204, 176, 12);
		g.fillRect(8, 190, 52, 12);
		g.fillRect(75, 190, 60, 12);
		g.fillRect(137, 190, 31, 12);
		GraphicsUtil.drawSprite(g, 0, 18, 192, 11);
		GraphicsUtil.drawSprite(g, 0, 42, 192, 11);
		GraphicsUtil.drawSprite(g, 0, 139, 192, 10);
		// The black band from 173 to 187 is the backdrop for the energy bar that drawHud fills at
		// y 175.
		g.setColor(0);
		g.fillRect(0, 173, 176, 15);
	}

	/**
	 * Redraws only the HUD fields whose values changed since the last call; needsRedraw brings in
	 * drawHudBackground, which forces them all.
	 */
	private void drawHud(final Graphics g) {
		if (needsRedraw) {
			drawHudBackground(g);
			needsRedraw = false;
		}
		final int current = getState().current;
		final int target = getState().target;
		final int multiplier = getState().getMultiplier();
		final int time = this.timeLeft;
		final int h = getState().scale;
		if (current != lastCurrent) {
			writeDigits(currentDigits, currentHalf, current);
			// Swaps halves, so the half just written becomes the reference that the next change is
			// compared with.
			final int oldHalf = currentHalf == 7 ? 0 : 7;
			drawDigits(g, currentDigits, currentHalf, oldHalf, 60, 206, false);
			currentHalf = oldHalf;
			lastCurrent = current;
		}
		if (target != lastTarget) {
			writeDigits(targetDigits, targetHalf, target);
			final int oldHalf = targetHalf == 7 ? 0 : 7;
			drawDigits(g, targetDigits, targetHalf, oldHalf, 77, 192, false);
			targetHalf = oldHalf;
			lastTarget = target;
		}
		if (time != lastTimeLeft) {
			final int min = GraphicsUtil.getMinutes(time);
			final int sec = GraphicsUtil.getSeconds(time);
			final int hundredths = GraphicsUtil.getHundredths(time);
			// Packs minutes, seconds and tenths into one number. With minutes 1, seconds 23 and
			// hundredths 45 this gives 1000 + 230 + 4 = 1234, drawn as 1 23 4 with the gaps
			// drawDigits adds before the second and fourth digits.
			final int value = min * 1000 + (sec % 60) * 10 + (hundredths / 10 % 10);
			writeDigits(timeDigits, timeHalf, value);
			final int oldHalf = timeHalf == 4 ? 0 : 4;
			drawDigits(g, timeDigits, timeHalf, oldHalf, 10, 192, true);
			timeHalf = oldHalf;
			lastTimeLeft = time;
		}
		if (multiplier != lastMultiplier) {
			writeDigits(multiplierDigits, multiplierHalf, multiplier);
			final int oldHalf = multiplierHalf == 2 ? 0 : 2;
			drawDigits(g, multiplierDigits, multiplierHalf, oldHalf, 150, 192, false);
			multiplierHalf = oldHalf;
			lastMultiplier = multiplier;
		}
		if (h != lastHealth) {
			g.setColor(1710618);
			g.fillRect(8, 175, 160, 10);
			g.setColor(16745728);
			// Bar width is scale/1024 of 160 pixels, capped at 160 and centred on the screen
			// width; a scale of 512 gives 80.
			int i = 160 * h / 1024;
			if (i > 160) {
				i = 160;
			}
			g.fillRect(GraphicsUtil.getWidth() - i >> 1, 175, i, 10);
			lastHealth = h;
		}
		// currentKey() picks a row of table 176 whose column 0 is a text id. A -1 at either step
		// draws nothing.
		final int messageIndex = getState().currentKey();
		int textId;
		if (messageIndex != -1 && (textId = Lookup.get(176, messageIndex, 0)) != -1) {
			GraphicsUtil.drawString(g, 7, Lookup.getText(textId), 173, 169, 40);
		}
	}

	/**
	 * Right-aligns the decimal digits of value in the half that starts at offset and fills the
	 * rest of the half with zeros; 0 or a negative value gives all zeros. For example, 42 written
	 * into the 7-digit half at offset 7 puts 2 at index 13, 4 at index 12 and zeros at 7 to 11.
	 */
	private static void writeDigits(final byte[] a, final int offset, int value) {
		int i = offset + (a.length >> 1);
		for (; value > 0; value /= 10) {
			a[--i] = (byte) (value % 10);
		}
		while (i > offset) {
			a[--i] = 0;
		}
	}

	/**
	 * Compares the half just written, newHalf, with the other half, oldHalf. Only digits that
	 * differ are redrawn.
	 */
	private void drawDigits(final Graphics g, final byte[] a, int newHalf, int oldHalf, int x, final int y,
			final boolean gap) {
		final int count = a.length >> 1;
		for (int i = 0; i < count; i++) {
			// With gap set, as for the timer, an extra 8 pixels goes before digits 1 and 3,
			// separating minutes, seconds and tenths.
			if (gap && (i == 1 || i == 3)) {
				x += 8;
			}
			final byte digit = a[newHalf++];
			if (digit != a[oldHalf++]) {
				drawDigit(g, digit, x, y);
			}
			x += 8;
		}
	}

	/**
	 * Clears an 8×9 cell in the panel colour before drawing digit sprite a, so the glyph drawn
	 * there before cannot show through.
	 */
	private static void drawDigit(final Graphics g, final byte a, final int x, final int y) {
		g.setColor(1710618);
		g.fillRect(x, y, 8, 9);
		GraphicsUtil.drawSprite(g, 0, x, y, a);
	}

	/**
	 * Maps actions 2 to 5 onto ids 271 to 274, and any other action onto -1.
	 */
	public static int getSoundId(final int action) {
		switch (action) {
			case 2:
				return 271;
			case 3:
				return 272;
			case 4:
				return 273;
			case 5:
				return 274;
			default:
				return -1;
		}
	}

	/**
	 * Unit count minus one. The result screen shows kills against this number, and kill medals are
	 * only awarded when it is positive.
	 */
	private int maxIndex() {
		return unitCount() - 1;
	}

	/**
	 * Builds a time string from text template 16 using minutes, seconds and tenths. Seconds below
	 * 10 get a leading zero, so 5 becomes 05.
	 */
	public static final String formatTime(final int time) {
		final int minutes = GraphicsUtil.getMinutes(time);
		final int seconds = GraphicsUtil.getSeconds(time);
		final int tenths = GraphicsUtil.getHundredths(time) / 10;
		final String[] parts = hudStrings;
		parts[0] = String.valueOf(minutes);
		parts[1] = seconds < 10 ? new StringBuffer().append('0').append(String.valueOf(seconds)).toString()
				: String.valueOf(seconds);
		parts[2] = String.valueOf(tenths);
		Lookup.setParams(16, parts);
		return Lookup.getText(16);
	}

	public final void refreshPlayer() {
		getState().clearCounts();
	}

	/**
	 * Runs the control routine for the player's mode (0 to 5) and then updateActor. updateActor
	 * also runs for any other mode value, with no control routine before it.
	 */
	public final void updatePlayer(final PlayerStats p, final int input) {
		switch (p.mode) {
			case 0:
				updateWalker(p, input);
				break;
			case 1:
				updateRoller(p, input);
				break;
			case 2:
				updateDasher(p, input);
				break;
			case 3:
				updateGlider(p, input);
				break;
			case 4:
				updateSwinger(p, input);
				break;
			case 5:
				updateRope(p, input);
				break;
			default:
				break;
		}
		updateActor(p);
	}

	/**
	 * Fixed-point push-out with 10 fraction bits. If point lies within radius of (x, y), it is
	 * moved along its offset from that centre by 1152/1024 (that is, 1.125) times (dist −
	 * radius)/dist, which is negative while inside. That factor is returned; otherwise the point
	 * is untouched and 0 is returned.
	 */
	public static final int pushOut(final int x, final int y, final FixedVec2 point, final int radius) {
		final long dx = point.posX - x;
		final long dy = point.posY - y;
		final long distSq = dx * dx + dy * dy >> 10;
		if (distSq < radius * radius >> 10) {
			final int dist = GraphicsUtil.sqrt((int) distSq);
			final int overlap = (dist - radius << 10) / dist;
			final int push = overlap * 1152 >> 10;
			final long moveX = dx * push >> 10;
			final long moveY = dy * push >> 10;
			point.posX = (int) (point.posX - moveX);
			point.posY = (int) (point.posY - moveY);
			return push;
		}
		return 0;
	}

	/**
	 * Rolling control. vars[2] is nonzero while touching and is zeroed at the end of every call,
	 * so a contact never carries over. vars[17] holds the tick the vehicle left the ground, or -1
	 * while grounded. After 28 airborne ticks at speed 2000 or more, event 1 is registered on
	 * every further tick.
	 */
	private void updateRoller(final PlayerStats p, final int input) {
		final int[] vars = p.variables;
		checkStuck(p, vars);
		updateThrust(input, vars, true);
		updateCharge(input, vars);
		if (vars[2] != 0) {
			vars[17] = -1;
			p.onContact();
		}
		if (vars[2] == 0 && vars[17] == -1) {
			vars[17] = this.tick;
		}
		if (vars[2] == 0 && this.tick >= vars[17] + 28 && getSpeed() >= 2000 && vars[17] > -1) {
			getState().registerEvent(1, true);
		}
		updateGrab(p, input, vars);
		updateSpin(vars);
		vars[2] = 0;
	}

	/**
	 * Times how long the vehicle has been upside down while touching. vars[21] holds the start
	 * tick and goes back to -1 as soon as either condition ends. After 100 ticks the player is
	 * thrown out along the reversed perpendicular of the orientation.
	 */
	private void checkStuck(final PlayerStats p, final int[] vars) {
		if (isFlipped() && vars[2] > 0) {
			vars[0] |= 0xb;
			if (vars[21] == -1) {
				vars[21] = tick;
			}
			if (tick - vars[21] > 100) {
				final FixedVec2 dir = FixedVec2.obtain();
				getOrientation(dir);
				dir.perpendicular();
				dir.negate();
				FixedVec2.release(dir);
				exitUnit(p, dir.posX, dir.posY);
				return;
			}
		} else {
			vars[21] = -1;
		}
	}

	/**
	 * Sets the drive direction vars[9] (-1 left, 1 right, 0 none) and applies thrust while
	 * touching. A right press within 5 ticks of releasing right (vars[18]) starts a 20-tick boost,
	 * recorded in vars[19] and vars[20]. The boost also requires a neutral previous state, an
	 * upright grounded vehicle, a tick past 10 and boostAllowed.
	 */
	private void updateThrust(final int input, final int[] vars, final boolean boostAllowed) {
		int extraForce = 0;
		int extraLift = 0;
		final boolean flipped = isFlipped();
		// vars[4] and vars[5] latch a key that was already held when the mode began, so that key
		// drives nothing until releaseKeys sees it released.
		if (isLeft(input) && vars[4] == 0) {
			vars[9] = -1;
		} else if (isRight(input) && vars[5] == 0) {
			if (!flipped && vars[2] > 0 && boostAllowed && vars[9] == 0 && this.tick > 10 && vars[18] + 5 > this.tick) {
				vars[19] = 1;
				vars[20] = this.tick;
				spawnEffect(2, 3);
				spawnEffect(2, 1);
				onTutorialAction(0);
			}
			vars[9] = 1;
		} else {
			releaseKeys(input, vars);
			if (vars[9] == 1) {
				vars[18] = this.tick;
			}
			vars[9] = 0;
		}
		// Upside down, the vehicle never drives.
		if (flipped) {
			vars[9] = 0;
		}
		if (vars[19] > 0) {
			// Above speed 8000 the three boost effects cycle with getAnimationTime() & 3, and none
			// shows when that value is 0.
			if (getSpeed() > 8000) {
				final int time = getAnimationTime();
				setEffectVisible(0, (time & 3) == 1);
				setEffectVisible(1, (time & 3) == 2);
				setEffectVisible(2, (time & 3) == 3);
			} else {
				setEffectVisible(0, false);
				setEffectVisible(1, false);
				setEffectVisible(2, false);
			}
			if (vars[20] + 20 <= this.tick) {
				vars[19] = 0;
			} else {
				// While the boost lasts, top speed rises by 2500 and forward thrust by 1800.
				extraForce = 2500;
				extraLift = 1800;
			}
		} else {
			setEffectVisible(0, false);
			setEffectVisible(1, false);
			setEffectVisible(2, false);
		}
		if (vars[2] > 0 && vars[9] != 0) {
			final FixedVec2 velocity = FixedVec2.obtain();
			getVelocity(velocity);
			int thrust;
			if (vars[9] > 0) {
				// Forward: any backward x velocity counts as 0, so a reversing vehicle gets full
				// thrust. thrustFactor falls linearly to 0 at top speed; at vx 8000 with a top
				// speed of 16000 and an amount of 1400 the thrust is 700.
				if (velocity.posX < 0) {
					velocity.posX = 0;
				}
				thrust = thrustFactor(velocity, 16000 + extraForce, 1400 + extraLift);
			} else {
				// Reverse uses a lower top speed of 7000 and a thrust of 1200, negated.
				if (velocity.posX > 0) {
					velocity.posX = 0;
				}
				thrust = -thrustFactor(velocity, 7000, 1200);
			}
			final FixedVec2 orientation = FixedVec2.obtain();
			getOrientation(orientation);
			// Cuts thrust when moving further in the facing direction. Facing and moving right,
			// thrust stops once the orientation's y drops below -512 (half a unit); facing and
			// moving left, it stops once y rises above +512.
			int limit = 0;
			if (orientation.posX > 0 && thrust > 0 && velocity.posX > 0) {
				limit = -512;
			} else if (orientation.posX < 0 && thrust < 0 && velocity.posX < 0) {
				limit = 512;
			}
			final int tilt = orientation.posY;
			if (limit > 0) {
				if (tilt > limit) {
					thrust = 0;
				}
			} else if (limit < 0 && tilt < limit) {
				thrust = 0;
			}
			FixedVec2.release(orientation);
			FixedVec2.release(velocity);
			applyThrust(thrust, 16000 + extraForce);
		}
	}

	/**
	 * Clears each latch once its key is up.
	 */
	private void releaseKeys(final int input, final int[] vars) {
		if (!isLeft(input)) {
			vars[4] = 0;
		}
		if (!isRight(input)) {
			vars[5] = 0;
		}
	}

	/**
	 * Charges each side while its key is held, 800 per tick up to 2252, or 2662 upside down; the
	 * down key charges both sides, but only while touching. Releasing a side hands its charge to
	 * releaseCharge. Upright, the charge goes 800, 1600, then stops at 2252.
	 */
	private void updateCharge(final int input, final int[] vars) {
		final int maxCharge = isFlipped() ? 2662 : 2252;
		final boolean touching = vars[2] > 0;
		// Pressing down in the air discards both charges without releasing them.
		if (isChargeBoth(input) && !touching) {
			vars[15] = 0;
			vars[14] = 0;
		}
		if (isChargeBoth(input) && touching) {
			onTutorialAction(1);
		}
		if (!isChargeLeft(input) && (!isChargeBoth(input) || !touching)) {
			final int charge;
			if ((charge = vars[15]) > 0) {
				releaseCharge(charge, 0);
			}
			vars[15] = 0;
		} else {
			vars[15] = Math.min(maxCharge, vars[15] + 800);
		}
		if (!isChargeRight(input) && (!isChargeBoth(input) || !touching)) {
			final int charge;
			if ((charge = vars[14]) > 0) {
				releaseCharge(0, charge);
			}
			vars[14] = 0;
		} else {
			vars[14] = Math.min(maxCharge, vars[14] + 800);
		}
		if (!touching) {
			vars[0] |= 0x29;
		}
	}

	/**
	 * Grab and aim, active while |vx| exceeds 200 and the vehicle is upright. A fresh action press
	 * jumps straight to the target found by updateTargets (vars[16]) while !isWarmup(). Otherwise
	 * vars[10] advances 24 per tick and drives updateAim, and letting go with vars[10] above 0
	 * jumps out using vars[11] and vars[12]. Being too slow or upside down clears both aim and
	 * target.
	 */
	private void updateGrab(final PlayerStats p, final int input, final int[] vars) {
		final int grabTime = vars[10];
		final int target = vars[16];
		if (isMoving() && !isFlipped()) {
			if (vars[3] == 0 && isAction(input)) {
				if (target >= 0 && !isWarmup()) {
					final FixedVec2 direction = FixedVec2.obtain();
					final FixedVec2 position = FixedVec2.obtain();
					getPlayerPos(position);
					direction.copyFrom(unitPositions[target]);
					direction.subtract(position);
					direction.normalize();
					exitUnit(p, direction.posX, direction.posY);
					FixedVec2.release(position);
					FixedVec2.release(direction);
					return;
				}
				// Triangle wave over 0 to 255. For vars[10] = 300, 300 & 255 is 44, and because
				// 300/256 is odd the angle becomes 256 − 44 = 212.
				int angle = grabTime & 0xff;
				if ((grabTime / 256 & 1) != 0) {
					angle = 256 - angle;
				}
				vars[10] += 24;
				updateAim(vars, angle);
				return;
			}
			if (!isAction(input)) {
				vars[3] = 0;
			}
			if (grabTime > 0) {
				vars[10] = 0;
				exitUnit(p, vars[11], vars[12]);
				return;
			}
		} else {
			vars[0] |= 2;
			vars[10] = 0;
			vars[16] = -1;
		}
	}

	/**
	 * True when the absolute x velocity exceeds 200; y is ignored.
	 */
	public final boolean isMoving() {
		boolean moving = false;
		final FixedVec2 velocity = FixedVec2.obtain();
		getVelocity(velocity);
		if (GraphicsUtil.absValue(velocity.posX) > 200) {
			moving = true;
		}
		FixedVec2.release(velocity);
		return moving;
	}

	/**
	 * Dash variant of rolling. vars[27] starts at 25 (set by switchMode); a positive value means a
	 * dash is ready. The up key flips it negative, and it then counts up by one per tick back to
	 * 0, so a dash lasts 25 ticks and does not rearm in this mode. While vars[27] is 0, the normal
	 * grab runs instead of updateDash.
	 */
	public final void updateDasher(final PlayerStats p, final int input) {
		final int[] vars = p.variables;
		getPlayerState()[6] = 0;
		checkStuck(p, vars);
		// No driving while a dash is under way, that is while vars[27] is negative.
		if (vars[27] >= 0) {
			updateThrust(input, vars, vars[27] >= 0);
		}
		updateCharge(input, vars);
		if (vars[2] > 0) {
			vars[17] = -1;
			p.onContact();
		}
		if (vars[2] == 0 && vars[17] == -1) {
			vars[17] = this.tick;
		}
		boolean ended = false;
		if (vars[27] != 0) {
			ended = updateDash(input, vars);
			p.clearFlags(4);
		} else {
			updateGrab(p, input, vars);
		}
		// When updateDash returns true it has already registered event 2 for this airtime, so
		// event 1 is skipped.
		if (!ended && vars[2] == 0 && this.tick >= vars[17] + 28 && vars[17] >= 0) {
			getState().registerEvent(1, true);
		}
		updateSpin(vars);
		vars[2] = 0;
	}

	/**
	 * Up with the latch clear arms the dash by negating vars[27] and waits for the fire key's
	 * release through setPendingKey; checkPendingKey later posts event 46 and plays effect 3.
	 * While vars[27] is negative, each tick moves the unit forward along its orientation scaled by
	 * 12500 and sets every bit of vars[0].
	 */
	private boolean updateDash(final int input, final int[] vars) {
		if (vars[3] == 0 && isUp(input)) {
			if (vars[27] > 0) {
				vars[27] *= -1;
				GameSettings.postEvent(45, 4);
				setPendingKey(GraphicsUtil.KEY_FIRE | 1 << 10, 4);
				onTutorialAction(5);
			}
		} else if (!isUp(input)) {
			vars[3] = 0;
		}
		if (vars[27] < 0) {
			vars[0] |= 0xffffffff;
			final FixedVec2 position = FixedVec2.obtain();
			final FixedVec2 orientation = FixedVec2.obtain();
			getPlayerPos(position);
			getOrientation(orientation);
			position.addScaled(orientation, 12500);
			setPositionAndOrientation(position, orientation);
			FixedVec2.release(orientation);
			FixedVec2.release(position);
			// Uses the heavier effect for the early part of the dash, while vars[27] is below -6.
			spawnEffect(5, vars[27] < -6 ? 3 : 2);
			getPlayerState()[6] = 1;
			vars[27]++;
			// 28 airborne ticks during a dash register event 2 and tell the caller to skip event
			// 1.
			if (vars[2] == 0 && this.tick >= vars[17] + 28) {
				getState().registerEvent(2, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns which of the eight 45-degree sectors the vector (x, y) points into.
	 */
	public static int octant(final int x, final int y) {
		// Sectors run round from +x toward +y: (10, 3) is 0, (3, 10) is 1, (−3, 10) is 2, (−10, 3)
		// is 3, (−10, −3) is 4, (−3, −10) is 5, (3, −10) is 6 and (10, −3) is 7.
		if (x >= 0) {
			if (y >= 0) {
				if (x > y) {
					return 0;
				}
				return 1;
			}
			if (x > -y) {
				return 7;
			}
			return 6;
		}
		if (y >= 0) {
			if (-x > y) {
				return 3;
			}
			return 2;
		}
		if (-x > -y) {
			return 4;
		}
		return 5;
	}

	/**
	 * Clears the visited octants, sets vars[24] (the last octant) to -1 and sets vars[25] (the
	 * turn sense) to 0.
	 */
	private void resetSpin(final int[] vars) {
		for (int i = 0; i < activeBits.length; i++) {
			activeBits[i] = 0;
		}
		vars[24] = -1;
		vars[25] = 0;
	}

	/**
	 * True when all eight octants are visited. A bit set stored in a single int is compared with
	 * 255 directly; otherwise bits 0 to 7 are tested one by one.
	 */
	private boolean isSpinComplete() {
		if (activeBits.length == 1) {
			return activeBits[0] == 255;
		}
		for (int i = 0; i < 8; i++) {
			if (!Lookup.getBit(activeBits, i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * While isSpinning(), each octant the vehicle points into is marked; when all eight are marked
	 * a rotation counts. The count registers event 0, restarts the airborne start tick vars[17]
	 * and clears the marks. Not spinning clears the marks on every tick.
	 */
	public final void updateSpin(final int[] vars) {
		final FixedVec2 orientation = FixedVec2.obtain();
		getOrientation(orientation);
		final int direction = octant(orientation.posX, orientation.posY);
		FixedVec2.release(orientation);
		if (vars[2] > 0) {
			vars[26] = 0;
		}
		if (!isSpinning()) {
			resetSpin(vars);
		} else {
			Lookup.setBit(activeBits, direction, true);
		}
		if (isSpinComplete()) {
			if (vars[25] == 1) {
				vars[26]++;
				if (vars[26] >= 2) {
					unlock(6);
				}
			}
			getState().registerEvent(0, false);
			vars[17] = tick;
			resetSpin(vars);
		}
		if (direction != vars[24]) {
			// vars[25] becomes 1 when the wrapped octant difference is 7, as for a step from 3 to
			// 2, and -1 for any other change. Two completed rotations in sense 1 without touching
			// the ground (counted in vars[26]) unlock achievement 6.
			vars[25] = GraphicsUtil.wrap(direction - vars[24], 0, 8) == 7 ? 1 : -1;
		}
		vars[24] = direction;
	}

	/**
	 * Linear falloff: amount at x speed 0, falling to 0 at speed max or above, and clamped so it
	 * never goes negative.
	 */
	private static int thrustFactor(final FixedVec2 velocity, final int max, final int amount) {
		return GraphicsUtil.clamp((max - Math.abs(velocity.posX) << 10) / max, 0, 1024) * amount >> 10;
	}

	/**
	 * True for 20 ticks after the last jump, whose tick is stored in vars[12].
	 */
	private boolean isJumpCooling(final int[] vars) {
		return tick - vars[12] < 20;
	}

	/**
	 * On-foot control, active only while vars[2] is 0; otherwise vars[0] becomes -1. From 10 ticks
	 * after a jump, left or right runs, with accelerate keeping the run speed in vars[8].
	 * Animation 170 plays when the key matches the current x motion and 171 when it opposes it.
	 * Each running tick sets the next position to the current one plus (min(vars[8], 10240), vy).
	 */
	public final void updateWalker(final PlayerStats p, final int input) {
		final int[] vars = p.variables;
		final FixedVec2 velocity = FixedVec2.obtain();
		getVelocity(velocity);
		int animation = -1;
		if (vars[2] == 0) {
			if (this.tick - vars[12] >= 10) {
				if (isLeft(input)) {
					onTutorialAction(13);
					if (accelerate(vars, -800)) {
						if (velocity.posX > 0) {
							animation = 171;
						} else {
							animation = 170;
						}
					}
					vars[14] = 0;
				} else if (isRight(input)) {
					onTutorialAction(13);
					if (accelerate(vars, 800)) {
						if (velocity.posX > 0) {
							animation = 170;
						} else {
							animation = 171;
						}
					}
					vars[14] = 0;
				} else {
					vars[13] = 0;
				}
			} else {
				vars[13] = 0;
			}
			if (vars[13] > 0) {
				final FixedVec2 next = FixedVec2.obtain();
				final FixedVec2 position = FixedVec2.obtain();
				getVelocity(next);
				getPlayerPos(position);
				next.posX = Math.min(vars[8], 10240);
				next.add(position);
				if (animation >= 0) {
					startAnimation(animation, 64);
				}
				setNextPosition(next);
				FixedVec2.release(position);
				FixedVec2.release(next);
			} else if (vars[13] < 0 && this.tick - vars[11] >= 50) {
				vars[11] = this.tick;
			}
			// A jump is allowed 20 ticks after the last one. The vector (±7168, −5120) takes its x
			// sign from the current velocity and is scaled by 10240, and the orientation is turned
			// by ±60. vars[14] counts jumps made in a row without pressing left or right, and the
			// third one unlocks achievement 9.
			if (!isJumpCooling(vars)) {
				if (isUp(input)) {
					spawnEffect(0, 1);
					triggerEffect(4);
					vars[12] = this.tick;
					final FixedVec2 jump = FixedVec2.obtain();
					final FixedVec2 position = FixedVec2.obtain();
					getPlayerPos(position);
					getVelocity(jump);
					jump.setXY(jump.posX < 0 ? -7168 : 7168, -5120);
					jump.scale(10240);
					final FixedVec2 rotation = FixedVec2.obtain();
					final FixedVec2 orientation = FixedVec2.obtain();
					getOrientation(orientation);
					rotation.setAngle(jump.posX < 0 ? -60 : 60);
					rotation.rotateOther(orientation);
					jump.add(position);
					setPositionAndOrientation(jump, rotation);
					FixedVec2.release(orientation);
					FixedVec2.release(rotation);
					vars[14]++;
					if (vars[14] == 3) {
						unlock(9);
					}
					FixedVec2.release(position);
					FixedVec2.release(jump);
					onTutorialAction(14);
					getState().registerEvent(3, false);
				}
			} else {
				// During the jump cooldown vars[0] gains bit 1, and in the first 10 ticks bits 0
				// and 3 as well.
				vars[0] |= 2;
				if (this.tick - vars[12] < 10) {
					vars[0] |= 9;
				}
			}
		} else {
			vars[0] = -1;
		}
		vars[2] = 0;
		FixedVec2.release(velocity);
	}

	/**
	 * The first call of a run (vars[13] still 0) seeds vars[8] with the current vx, vars[9] with
	 * vx >> 2, and vars[10] with vx << 2 as the speed limit. Every call then adds delta, clamped
	 * to ±|vars[10]|. Starting at vx 2000 the limit is 8000, and right adds 800 per tick until
	 * 8000. Always returns true.
	 */
	private boolean accelerate(final int[] vars, final int delta) {
		if (vars[13] == 0) {
			final FixedVec2 velocity = FixedVec2.obtain();
			getVelocity(velocity);
			final int speedX = velocity.posX;
			FixedVec2.release(velocity);
			vars[8] = speedX;
			vars[9] = speedX >> 2;
			vars[10] = speedX << 2;
			vars[13] = 1;
		}
		final int speed = vars[8];
		final int limit = Math.abs(vars[10]);
		vars[8] = GraphicsUtil.clamp(speed + delta, -limit, limit);
		return true;
	}

	/**
	 * Glide control, with pitch kept in vars[8] and airspeed in vars[9]. While stalled (vars[10],
	 * set below speed 3000 and cleared above 8000), pitch drops 32 per tick and input is ignored.
	 * Otherwise left adds 32 to pitch and right subtracts 32, and with neither key held pitch
	 * loses another 3. The pitch, clamped to −192..128, sets the orientation and a motion vector
	 * of the current speed that is added to the velocity.
	 */
	public final void updateGlider(final PlayerStats p, final int input) {
		final int[] vars = p.variables;
		int pitch = vars[8];
		if (vars[10] > 0) {
			pitch -= 32;
		} else {
			if (isLeft(input) && vars[4] == 0) {
				pitch += 32;
				onTutorialAction(6);
			}
			if (isRight(input) && vars[5] == 0) {
				pitch -= 32;
				onTutorialAction(6);
			}
		}
		releaseKeys(input, vars);
		if (!isLeft(input) && !isRight(input)) {
			pitch -= 3;
		}
		final int angle = GraphicsUtil.clamp(pitch, -192, 128);
		final FixedVec2 rotation = FixedVec2.obtain();
		rotation.setAngle(-angle);
		final FixedVec2 motion = FixedVec2.obtain();
		motion.setXY(1200, 0);
		rotation.rotateInto(motion);
		final FixedVec2 velocity = FixedVec2.obtain();
		getVelocity(velocity);
		final int speed;
		if ((speed = velocity.length()) < 3000) {
			vars[10] = 1;
		} else if (speed > 8000) {
			vars[10] = 0;
		}
		motion.setLength(speed);
		motion.add(velocity);
		FixedVec2.release(velocity);
		final boolean rising = motion.posY < 0;
		final boolean sinking = motion.posY > 0;
		if (rising) {
			// Climbing bleeds airspeed in proportion to pitch, up to 40/1024 per tick at 128, and
			// descending gains up to 160/1024 at −192. A general drag of 1015/1024 follows, and
			// the result is clamped to 0..9000. At 9000 while climbing at pitch 128: 9000·984 >>
			// 10 = 8648, then 8648·1015 >> 10 = 8572.
			final int loss = 40 * ((angle << 10) / 128) >> 10;
			vars[9] *= 1024 - loss;
			vars[9] >>= 10;
		} else if (sinking) {
			final int gain = 160 * ((angle << 10) / -192) >> 10;
			vars[9] *= 1024 + gain;
			vars[9] >>= 10;
		}
		vars[9] *= 1015;
		vars[9] >>= 10;
		vars[9] = GraphicsUtil.clamp(vars[9], 0, 9000);
		// The step taken this tick never exceeds the airspeed in vars[9].
		motion.setLength(Math.min(vars[9], motion.length()));
		final FixedVec2 position = FixedVec2.obtain();
		getPlayerPos(position);
		motion.add(position);
		FixedVec2.release(position);
		setPositionAndOrientation(motion, rotation);
		FixedVec2.release(motion);
		// The stored pitch relaxes toward 0 by 950/1024 each tick, so a key must stay held to keep
		// the pitch.
		vars[8] = angle * 950 >> 10;
		FixedVec2.release(rotation);
		if (vars[3] == 0 && isUp(input)) {
			final FixedVec2 exitVelocity = FixedVec2.obtain();
			getVelocity(exitVelocity);
			// Up jumps off with x velocity capped at 1024 and a fixed y of 1228.
			exitUnit(p, Math.min(exitVelocity.posX, 1024), 1228);
			FixedVec2.release(exitVelocity);
			return;
		}
		if (!isUp(input)) {
			vars[3] = 0;
		}
	}

	/**
	 * Swing control. When byte [2] of the active or on-foot unit is set, the call does nothing
	 * except on every tenth tick. Left sets the push direction vars[22] to 1 and right to -1, but
	 * only while y is at least −100000. Holding action swings around a pivot for at most 60 ticks
	 * from vars[17]; releasing launches the unit and starts a 20-tick cooldown in vars[18].
	 */
	public final void updateSwinger(final PlayerStats p, final int input) {
		final int[] vars = p.variables;
		boolean busy;
		if ((busy = unitState[getActiveIndex()][2] > 0 || unitState[this.currentIndex][2] > 0) && this.tick % 10 == 0) {
			busy = false;
		}
		if (busy) {
			return;
		}
		final FixedVec2 position = FixedVec2.obtain();
		getPlayerPos(position);
		if (position.posY >= -100000) {
			if (isLeft(input) && vars[4] == 0) {
				vars[22] = 1;
			} else if (isRight(input) && vars[5] == 0) {
				vars[22] = -1;
			} else {
				vars[22] = 0;
			}
		} else {
			vars[22] = 0;
		}
		if (vars[22] != 0) {
			vars[0] |= 2;
			onTutorialAction(3);
		}
		releaseKeys(input, vars);
		if (!isAction(input) && vars[26] == 1 && vars[3] == 0) {
			// The launch boost grows with hold time over 60 ticks. Held for 30 ticks, (30<<10)/60
			// = 512, so the next position is the position plus the velocity scaled by 1300 + 650 =
			// 1950.
			final int hold = (this.tick - vars[17] << 10) / 60;
			vars[18] = 20;
			vars[17] = -1;
			vars[26] = 0;
			getPlayerPos(position);
			if (position.posY >= -100000) {
				final FixedVec2 velocity = FixedVec2.obtain();
				getVelocity(velocity);
				position.addScaled(velocity, 1300 + (1300 * hold >> 10));
				setNextPosition(position);
				FixedVec2.release(velocity);
			}
		}
		if (vars[18] > 0) {
			vars[18]--;
		}
		// A new swing may start when idle and out of cooldown, and a running one continues only
		// within 60 ticks of its start. vars[25] must be -1, which switchMode sets.
		if (vars[25] == -1 && (vars[17] == -1 && vars[18] == 0 || vars[17] >= 0 && vars[17] + 60 > this.tick)) {
			getPlayerPos(position);
			if (position.posY >= -100000) {
				if (isAction(input) && vars[3] == 0 && vars[22] == 0) {
					if (vars[17] == -1) {
						vars[17] = this.tick;
						vars[27] = -1;
					}
					if (vars[26] == 0) {
						startSwing(p, 0);
					}
					updateSwing(p, 0);
					vars[26] = 1;
					checkLoop(vars, input, true);
				} else {
					vars[26] = 0;
					if (!isAction(input)) {
						vars[3] = 0;
					}
				}
			} else {
				vars[26] = 0;
				vars[0] |= 0xb;
			}
		} else {
			// Past 60 ticks the swing is cut and vars[3] is latched until the action key is
			// released.
			vars[0] |= 2;
			vars[3] = 1;
			if (!isAction(input) && vars[18] == 0) {
				vars[26] = 0;
				vars[17] = -1;
			}
		}
		final boolean swinging = vars[26] != 0 && vars[18] <= 0;
		getPlayerState()[6] = (byte) (swinging ? 1 : 0);
		if (swinging) {
			alignToVelocity();
		}
		final boolean active = swinging | vars[22] != 0;
		if (vars[22] != 0) {
			updateSwingPush(vars);
		}
		// The effect blinks every other animation step while swinging or pushing; otherwise the
		// unit falls freely if it is at y ≥ −100000.
		setEffectVisible(3, active & (getAnimationTime() & 1) == 0);
		if (!active) {
			setEffectVisible(3, false);
			getPlayerPos(position);
			if (position.posY >= -100000) {
				fall(false, true);
			}
		}
		FixedVec2.release(position);
	}

	/**
	 * Starts a swing with radius 20480, a fresh pivot, no extra speed and a zero loop count.
	 */
	private void startSwing(final PlayerStats p, final int side) {
		final int[] vars = p.variables;
		vars[14] = 20480;
		initSwingPoint(p, side);
		vars[16] = 0;
		vars[29] = 0;
	}

	/**
	 * Places the pivot (vars[12], vars[13]) vars[14] away along the orientation's perpendicular,
	 * mirrored for side 1. The hanging point (vars[19], vars[20]) starts at the unit's position.
	 */
	private void initSwingPoint(final PlayerStats p, final int side) {
		final int[] vars = p.variables;
		final FixedVec2 offset = FixedVec2.obtain();
		final FixedVec2 position = FixedVec2.obtain();
		getOrientation(offset);
		offset.perpendicular();
		if (side == 1) {
			offset.posX *= -1;
			offset.posY *= -1;
		}
		offset.setLength(vars[14]);
		getPlayerPos(position);
		offset.add(position);
		vars[12] = offset.posX;
		vars[13] = offset.posY;
		vars[19] = position.posX;
		vars[20] = position.posY;
		FixedVec2.release(position);
		FixedVec2.release(offset);
	}

	/**
	 * Controls the angular step. The base step vars[15] grows by 8 while moving down and shrinks
	 * by 8 otherwise, staying within 34..51. vars[16] gains 512 per tick, which after >> 10 adds
	 * half a unit of step per tick.
	 */
	private void updateSwingSpeed(final PlayerStats p) {
		final int[] vars = p.variables;
		final FixedVec2 velocity = FixedVec2.obtain();
		getVelocity(velocity);
		if (velocity.posY > 0) {
			vars[15] += 8;
		} else {
			vars[15] -= 8;
		}
		FixedVec2.release(velocity);
		vars[15] = GraphicsUtil.clamp(vars[15], 34, 51);
		vars[16] += 512;
	}

	private void updateSwing(final PlayerStats p, final int side) {
		final int[] vars = p.variables;
		final FixedVec2 spare = FixedVec2.obtain();
		vars[14] += 2;
		updateSwingSpeed(p);
		// With vars[15] at 40 and vars[16] at 2048 the step is −(40 + 2) = −42; side 1 mirrors it.
		int step = -(vars[15] + (vars[16] >> 10));
		if (side == 1) {
			step = -step;
		}
		// rotate the hanging point around the pivot stored in vars[12..13]
		final FixedVec2 point = FixedVec2.obtain();
		point.setXY(vars[19], vars[20]);
		point.subtractXY(vars[12], vars[13]);
		final FixedVec2 rotation = FixedVec2.obtain();
		rotation.setAngle(step);
		rotation.rotateInto(point);
		FixedVec2.release(rotation);
		point.posX += vars[12];
		point.posY += vars[13];
		vars[19] = point.posX;
		vars[20] = point.posY;
		final FixedVec2 orientation = FixedVec2.obtain();
		getOrientation(orientation);
		setPositionAndOrientation(point, orientation);
		FixedVec2.release(orientation);
		final int now = this.tick;
		// Between 20 and 60 ticks into the swing, effect kind 2 replaces kind 3 with a chance that
		// rises linearly. At 40 ticks the chance is (20<<10)/40 = 512, about even odds.
		if (vars[17] >= 0 && vars[17] + 20 < now && vars[17] + 60 > now) {
			final int chance = (now - (vars[17] + 20) << 10) / 40;
			if (GraphicsUtil.random(0, 1024) <= chance) {
				emitEffect(0, 2, false);
			} else {
				emitEffect(0, 3, false);
			}
		}
		FixedVec2.release(point);
		FixedVec2.release(spare);
	}

	/**
	 * Points the unit along its velocity. This is skipped when the squared length is 1024 or less,
	 * so a near-zero vector is never normalized.
	 */
	private void alignToVelocity() {
		final FixedVec2 velocity = FixedVec2.obtain();
		getVelocity(velocity);
		if (velocity.lengthSquared() > 1024L) {
			velocity.normalize();
			setOrientation(velocity);
		}
		FixedVec2.release(velocity);
	}

	/**
	 * Loop detection. The octant at the moment the control is first held is stored in vars[27];
	 * leaving it sets vars[28]. Coming back to it with vars[28] set counts a loop (event 7,
	 * tutorial action 4), and the third loop (vars[29]) unlocks achievement 7. Letting go resets
	 * the start octant.
	 */
	public final void checkLoop(final int[] vars, final int input, final boolean holding) {
		if (holding && isAction(input) || !holding && (isLeft(input) || isRight(input))) {
			final FixedVec2 orientation = FixedVec2.obtain();
			getOrientation(orientation);
			final int direction = octant(orientation.posX, orientation.posY);
			FixedVec2.release(orientation);
			if (vars[27] == -1) {
				vars[27] = direction;
			} else {
				if (direction == vars[27]) {
					if (vars[28] == 1) {
						getState().registerEvent(7, false);
						vars[28] = 0;
						onTutorialAction(4);
						vars[29]++;
						if (vars[29] == 3) {
							unlock(7);
						}
					}
					return;
				}
				vars[28] = 1;
			}
		} else {
			vars[27] = -1;
			vars[28] = 0;
		}
	}

	/**
	 * Free fall with the orientation pulled 100 toward negative y.
	 */
	private void fall(final boolean soft, final boolean turn) {
		fallWithOffset(soft, turn, 0, 100);
	}

	/**
	 * Moves the unit by its velocity, with x damped to 950/1024 and downward y to 300/1024 when
	 * soft or 800/1024 otherwise. When turn is set, it also turns toward the orientation plus the
	 * offsets. If the offsets cancel the orientation exactly, a component of 10 is set so
	 * normalize has a direction.
	 */
	private void fallWithOffset(final boolean soft, final boolean turn, final int offsetX, final int offsetY) {
		final FixedVec2 position = FixedVec2.obtain();
		final FixedVec2 orientation = FixedVec2.obtain();
		final FixedVec2 velocity = FixedVec2.obtain();
		getPlayerPos(position);
		getVelocity(velocity);
		getOrientation(orientation);
		orientation.posX += offsetX;
		orientation.posY -= offsetY;
		if (orientation.posX == 0 && orientation.posY == 0) {
			if (offsetX != 0) {
				orientation.posY = 10;
			} else if (offsetY != 0) {
				orientation.posX = 10;
			}
		}
		orientation.normalize();
		velocity.posX *= 950;
		velocity.posX >>= 10;
		if (velocity.posY > 0) {
			velocity.posY *= soft ? 300 : 800;
			velocity.posY >>= 10;
		}
		position.add(velocity);
		setNextPosition(position);
		if (turn) {
			setOrientation(orientation);
		}
		setEffectVisible(3, (getAnimationTime() & 7) == 0);
		FixedVec2.release(velocity);
		FixedVec2.release(orientation);
		FixedVec2.release(position);
	}

	/**
	 * Pushes sideways during a swing. vars[22] -1 adds 2000 to vx and tilts by +300, and 1 does
	 * the opposite; vx is clamped to ±12000, with the same damping as fallWithOffset.
	 */
	private void updateSwingPush(final int[] vars) {
		final int tilt = vars[22] == -1 ? 300 : -300;
		final FixedVec2 position = FixedVec2.obtain();
		final FixedVec2 orientation = FixedVec2.obtain();
		final FixedVec2 velocity = FixedVec2.obtain();
		getPlayerPos(position);
		getVelocity(velocity);
		getOrientation(orientation);
		orientation.posX += tilt;
		orientation.posY -= 12;
		if (orientation.posX == 0 && orientation.posY == 0) {
			orientation.posY = 10;
		}
		orientation.normalize();
		velocity.posX *= 950;
		velocity.posX >>= 10;
		if (velocity.posY > 0) {
			velocity.posY *= 800;
			velocity.posY >>= 10;
		}
		velocity.posX += vars[22] == -1 ? 2000 : -2000;
		velocity.posX = GraphicsUtil.clamp(velocity.posX, -12000, 12000);
		position.add(velocity);
		setNextPosition(position);
		setOrientation(orientation);
		setEffectVisible(3, (getAnimationTime() & 7) == 0);
		FixedVec2.release(velocity);
		FixedVec2.release(orientation);
		FixedVec2.release(position);
	}

	/**
	 * Queues a blend to animation. The current one moves into vars[9] if it is valid, and the
	 * blend weight vars[11] restarts at 0. Asking for the animation already queued changes
	 * nothing.
	 */
	public static void setAnimation(final int[] vars, final int animation) {
		if (vars[10] == animation) {
			return;
		}
		if (vars[10] >= 0) {
			vars[9] = vars[10];
		}
		vars[10] = animation;
		vars[11] = 0;
	}

	/**
	 * Rope control using point 0 (anchor) and point 4 (end) of the active unit; offsetX is the
	 * anchor's x minus the end's x. Holding action pumps: the first press picks a side in
	 * vars[16], then a force of 600 along the rope normal is applied at point 4. Once offsetX
	 * passes 30000 in that direction, the side flips and pumping pauses (vars[15] 0) until offsetX
	 * is back inside ±30000.
	 */
	public final void updateRope(final PlayerStats p, final int input) {
		final FixedVec2 anchor = FixedVec2.obtain();
		final FixedVec2 end = FixedVec2.obtain();
		final FixedVec2 rope = FixedVec2.obtain();
		final FixedVec2 normal = FixedVec2.obtain();
		final FixedVec2 swing = FixedVec2.obtain();
		final FixedVec2 direction = FixedVec2.obtain();
		final int[] vars = p.variables;
		getPlayerPoint(0, anchor);
		getPlayerPoint(4, end);
		final int offsetX = anchor.posX - end.posX;
		rope.setDifference(end, anchor);
		normal.setXY(rope.posY, -rope.posX);
		getPreviousPoint(4, swing);
		swing.subtract(end);
		swing.negate();
		direction.copyFrom(swing);
		if (direction.lengthSquared() > 10L) {
			direction.normalize();
		}
		if (isAction(input)) {
			if (vars[14] == 0) {
				// A negative normal·swing means the end moves against the normal. Pumping then
				// starts on side 1, which pushes at −600 along the normal, the same way the end is
				// moving.
				if (normal.dot(swing) < 0) {
					vars[16] = 1;
				} else {
					vars[16] = -1;
				}
			}
			vars[14] = 1;
			if (vars[15] == 1) {
				if (vars[16] == 1) {
					normal.setLength(-600);
					applyPointForce(4, normal);
					setAnimation(vars, 173);
					if (offsetX > 30000) {
						vars[15] = 0;
						vars[16] = -1;
					}
				} else {
					normal.setLength(600);
					applyPointForce(4, normal);
					setAnimation(vars, 172);
					if (offsetX < -30000) {
						vars[15] = 0;
						vars[16] = 1;
					}
				}
			} else {
				setAnimation(vars, 174);
				if (vars[16] == -1) {
					if (offsetX > -30000) {
						vars[15] = 1;
					}
				} else if (offsetX < 30000) {
					vars[15] = 1;
				}
			}
			updateAnimation(vars);
		} else {
			setAnimation(vars, 174);
			updateAnimation(vars);
			// Letting go releases the rope once vars[17] is 1. It is 0 only when the mode began
			// with up held, and it becomes 1 after 10 ticks or at the end of the first released
			// tick.
			if (vars[17] == 0 && this.tick - vars[18] > 10) {
				vars[17] = 1;
			}
			if (vars[17] == 1 && vars[14] == 1) {
				// The jump-off direction is the unit normal turned to match the swing, with at
				// least 800 of x in that direction, scaled by table 177 row 5 column 2.
				rope.copyFrom(normal);
				rope.normalize();
				if (rope.dot(swing) < 0) {
					rope.negate();
					rope.posX = Math.min(rope.posX, -800);
				} else {
					rope.posX = Math.max(rope.posX, 800);
				}
				rope.scale(Lookup.get(177, 5, 2));
				exitUnit(p, rope.posX, rope.posY);
			}
			vars[14] = 0;
			vars[17] = 1;
		}
		getPointVelocity(4, rope);
		// Records once, in vars[12] and vars[13], the first tick at which the rope end nearly
		// stops (squared speed below 2000).
		if (rope.lengthSquared() < 2000L && vars[12] == 0) {
			vars[12] = 1;
			vars[13] = this.tick;
		}
		FixedVec2.release(direction);
		FixedVec2.release(swing);
		FixedVec2.release(normal);
		FixedVec2.release(rope);
		FixedVec2.release(end);
		FixedVec2.release(anchor);
	}

	/**
	 * Steps the blend from vars[9] to vars[10] by 128 per call, reaching full weight after 8
	 * calls. With no different animation pending, vars[9] simply plays.
	 */
	private void updateAnimation(final int[] vars) {
		final int previous = vars[9];
		final int current;
		if ((current = vars[10]) >= 0 && current != previous) {
			if (previous >= 0 && current >= 0) {
				blendAnimation(currentIndex, previous, current, vars[11], 900);
				vars[11] = Math.min(vars[11] + 128, 1024);
			}
		} else if (previous >= 0) {
			playAnimation(currentIndex, previous, 900);
		}
	}

	/**
	 * Wraps the text once per id and caches the lines. Drawing two different ids in turn rewraps
	 * on every call.
	 */
	private final void drawMenuItemText(final Graphics g, final int textId, final int x, final int y, final int anchor) {
		if (textId != lastTitleId) {
			lastTitleId = textId;
			messageLines.removeAllElements();
			GameSettings.wrapText(messageLines, 7, Lookup.getText(textId), GraphicsUtil.getWidth() - 8);
		}
		GameSettings.drawLines(g, messageLines, x, y, anchor, 7, 8);
	}

	/**
	 * Returns true when the action is handled: 1 and 2 end the run with that reason, and 7 records
	 * the time.
	 */
	public final boolean handleAction(final PlayerStats p, final int action) {
		switch (action) {
			case 0:
				return false;
			case 1:
				endRun(p, 1, false);
				break;
			case 2:
				endRun(p, 2, false);
				break;
			case 7:
				p.recordTime();
				break;
			default:
				return false;
		}
		return true;
	}

	public final boolean wasHintShown(final int hintId) {
		return Lookup.getBit(visitedFlags, hintId);
	}

	/**
	 * Shows a hint unless the run was aborted, debug flag -1 is set, or flag group 50 already
	 * records this hint (force overrides that last check). A hint already shown in this level is
	 * never repeated. The previous hint is marked seen only when a new one replaces it. The text
	 * from table 183 opens as a dialog 15 update calls later, while the panels slide in and
	 * command 45 asks for mission 0.
	 */
	public final void showHint(final int tutorialLevel, final int hintId, final int tutorialAction, final boolean force) {
		if (!aborted && !GraphicsUtil.isDebugFlag(-1) && (!GameSettings.getFlag(50, hintId) || force)) {
			if (wasHintShown(hintId)) {
				return;
			}
			if (this.currentHint != -1) {
				Lookup.setBit(visitedFlags, this.currentHint, true);
			}
			this.currentHint = hintId;
			pendingMessage = Lookup.get(183, hintId, 0);
			messageDuration = 15;
			// Stores the tutorial action to wait for, together with its level; onTutorialAction
			// and onDialogResult consume it.
			if (tutorialAction >= 0) {
				pendingAction = tutorialAction;
				pendingActionLevel = tutorialLevel;
			}
			setPanelSize(Lookup.getWidth(14));
			onCommand(45, 0);
			GameSettings.setFlag(50, hintId, true);
			triggerEffect(7);
		}
	}

	public final void setPendingKey(final int key, final int action) {
		this.pendingKey = key;
		this.pendingKeyAction = action;
	}

	/**
	 * Once the key is released: action 4 plays effect 3, event 46 is posted with the action, and
	 * the accumulator is filled so ticks run at once.
	 */
	public final void checkPendingKey() {
		if (pendingKey >= 0 && !GraphicsUtil.isKeyDown(pendingKey)) {
			if (pendingKeyAction == 4) {
				triggerEffect(3);
			}
			GameSettings.postEvent(46, pendingKeyAction);
			accumulator = 1024;
			pendingKeyAction = -1;
			pendingKey = -1;
		}
	}

	/**
	 * Counts down only on timed levels while the timer runs; reaching 0 ends the run with reason
	 * 4. A table limit of 60 becomes 60000 and lasts 1429 ticks.
	 */
	private void updateTimeLimit() {
		if (hasTimeLimit && !timerStopped) {
			timeLeft = (int) (timeLeft - getTimeStep());
			if (timeLeft < 0) {
				timeLeft = 0;
				endRun(getState(), 4, false);
			}
		}
	}

	public final void update() {
		// Resets the palette once, after the first paint, if a reset was requested.
		if (needsColorReset && drawnOnce) {
			needsColorReset = false;
			GraphicsUtil.setPalette(8, -1);
		}
		// The result countdown runs even in the menu, and showResult fires on the call that reads
		// 0.
		if (delayTimer >= 0) {
			if (delayTimer == 0) {
				showResult();
			}
			delayTimer--;
		}
		// Before play starts, only the fire key matters.
		if (inMenu) {
			if (GraphicsUtil.isKeyPressed(GraphicsUtil.KEY_FIRE | 1 << 10)) {
				startPlay();
			}
			return;
		}
		frame++;
		// For 50 frames after a failure the simulation is frozen. With a target and a score below
		// 500, the unit is then moved to the target and re-entered with two physics steps while
		// the player's enabled flag is off. Unless the run was aborted, the game then returns to
		// the start prompt. Otherwise the failure is made final with a forced endRun.
		if (hoverStartFrame != -1) {
			if (hoverStartFrame + 50 < frame) {
				hoverStartFrame = -1;
				if (hoverTarget != -1 && getState().score < 500) {
					final FixedVec2 spawn = FixedVec2.obtain();
					spawn.copyFrom(unitPositions[hoverTarget]);
					setUnitPosition(getActiveIndex(), spawn);
					FixedVec2.release(spawn);
					Lookup.fill(unitCooldowns[getActiveIndex()], 0);
					setUnitEnabled(getActiveIndex(), true);
					getState().enabled = false;
					enterUnit(getState(), hoverTarget);
					interpolate(1024);
					stepPhysics();
					stepPhysics();
					getState().enabled = true;
					if (!aborted) {
						inMenu = true;
						scheduleTimer(223, Integer.MAX_VALUE, 2);
					}
					hoverPower = getState().getPercent();
					return;
				}
				endRun(getState(), 0, true);
				return;
			}
			// Blinks only when no respawn will follow.
			if (hoverTarget == -1 || getState().score >= 500) {
				final boolean blink = frame % 10 > 5;
				setUnitVisible(getActiveIndex(), blink);
			}
			return;
		}
		// Accumulates 1/1024 ticks; pausing discards them. From 1024 with speed 1300, 2324 runs 2
		// ticks and keeps 276, then 1576 runs 1 tick and keeps 552, averaging about 1.27 ticks per
		// call.
		accumulator += speedPerTick;
		if (getState().isPaused()) {
			accumulator = 0;
		}
		checkPendingKey();
		if (accumulator >= 1024) {
			ticksToRun = accumulator >> 10;
			accumulator &= 0x3ff;
			int minSpeed = 1300;
			if (activeMission >= 0) {
				minSpeed = Lookup.get(327, activeMission, 0) * 1300 >> 10;
			}
			// speedPerTick moves by speedBonus only on calls that run ticks. It stays between 1300
			// and the active mission's floor, which is column 0 of table 327 scaled by 1300/1024.
			speedPerTick = GraphicsUtil.clamp(speedPerTick + speedBonus, minSpeed, 1300);
		}
		// Every tick advances vehicles and the tick counter, even while paused. Timers, input,
		// physics, the fall counter and the time limit run only when not paused.
		while (--ticksToRun >= 0) {
			stepVehicles();
			interpolate(1024);
			this.tick++;
			if (!getState().isPaused()) {
				decrementTimer();
				readInput();
				stepPhysics();
				checkFallDistance();
				updateTimeLimit();
			}
		}
		// Interpolates by the leftover fraction so drawing falls between ticks.
		interpolate(accumulator);
		// Grab hints run only while the active unit's status is 0.
		if (getUnitStatus(getState().slot) == 0) {
			updateHints();
		} else {
			attackReady = false;
		}
		int delay;
		// For missions with a delay (column 1 above -1), the frame is noted once speed drops to
		// the column 0 floor plus 20, scaled. That many frames later, event 46 is posted and a
		// tick is forced.
		if (activeMission >= 0 && (delay = Lookup.get(327, activeMission, 1)) > -1) {
			if (waveStartFrame == -1) {
				final int threshold = (Lookup.get(327, activeMission, 0) + 20) * 1300 >> 10;
				if (speedPerTick <= threshold) {
					waveStartFrame = frame;
				}
			} else if (frame == waveStartFrame + delay) {
				accumulator = 1024;
				GameSettings.postEvent(46, activeMission);
			}
		}
		// A pending hint slides the panels in and becomes a dialog after messageDuration calls.
		// The HUD is then flagged for a full repaint and command 46 with -1 restores the speed.
		if (pendingMessage >= 0) {
			animatePanels();
			if (--messageDuration == 0) {
				GameSettings.showDialog(Lookup.getText(219), Lookup.getText(pendingMessage), 14, -1, 254);
				needsRedraw = true;
				pendingMessage = -1;
				accumulator = 1024;
				onCommand(46, 0);
			}
		}
	}

	/**
	 * Map navigation on screen 5 over the level tree in table 325 (column 0 the level, 1 the left
	 * neighbour, 2 the right neighbour, 3 the parent). Left, right and down move to those levels,
	 * up moves to the first row whose parent is this level, and back closes the screen. A move
	 * toward a missing level keeps the old selection, and a real change restarts the wipe and the
	 * scroller. Returns true when the focused item is a level with a tree row.
	 */
	public final boolean handleMapInput() {
		if (GameSettings.getScreen() == 5) {
			selectedSlot = GameSettings.getSelection();
			final int value = GameSettings.getItemValue(GameSettings.getScreen(), selectedSlot);
			if (GameSettings.getItemType(GameSettings.getScreen(), selectedSlot) == 36 && value >= 0) {
				final int level = value;
				final int row;
				if ((row = Lookup.findRow(325, 0, level)) >= 0) {
					final int previous = selectedSlot;
					if (GraphicsUtil.isLeftPressed()) {
						selectedSlot = findMapItem(row, 1);
					} else if (GraphicsUtil.isRightPressed()) {
						selectedSlot = findMapItem(row, 2);
					} else if (GraphicsUtil.isDownPressed()) {
						selectedSlot = findMapItem(row, 3);
					} else if (GraphicsUtil.isUpPressed()) {
						final int childRow;
						if ((childRow = Lookup.findRow(325, 3, level)) >= 0) {
							selectedSlot = findMapItem(childRow, 0);
						}
					} else if (GraphicsUtil.isBackPressed()) {
						GameSettings.closeScreen(1);
					}
					if (selectedSlot == -1) {
						selectedSlot = previous;
					}
					if (selectedSlot >= 0) {
						GameSettings.setSelection(selectedSlot);
						if (previous != selectedSlot) {
							startTrackSwitch();
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the menu item of the level in the given column of a tree row, or -1 when that cell
	 * is negative.
	 */
	private static int findMapItem(final int row, final int column) {
		final int level;
		if ((level = Lookup.get(325, row, column)) >= 0) {
			return GameSettings.findItem(GameSettings.getScreen(), level);
		}
		return -1;
	}

	/**
	 * When at most one tick runs per call the tick count is used; at higher speed the frame count
	 * is used, which advances once per call.
	 */
	public final int getAnimationTime() {
		if (speedPerTick <= 1024) {
			return tick;
		}
		return frame;
	}

	/**
	 * Packs keys into the input bits the isX helpers read. Fire gives both 2 (isUp) and 4
	 * (isAction). Left gives 1 and wins over right's 8. Down gives 0x20 (isChargeBoth), and keys
	 * 4096 and 16384 give 0x10 and 0x40.
	 */
	private void readInput() {
		final PlayerStats p = getState();
		p.clearInput();
		int input = 0;
		if (GraphicsUtil.isKeyDown(GraphicsUtil.KEY_FIRE | 1 << 10)) {
			input = 2;
		}
		if (GraphicsUtil.isKeyDown(GraphicsUtil.KEY_LEFT | 1 << 9)) {
			input |= 1;
		} else if (GraphicsUtil.isKeyDown(GraphicsUtil.KEY_RIGHT | 1 << 11)) {
			input |= 8;
		}
		if (GraphicsUtil.isKeyDown(4096)) {
			input |= 0x10;
		}
		if (GraphicsUtil.isKeyDown(16384)) {
			input |= 0x40;
		}
		if (GraphicsUtil.isKeyDown(GraphicsUtil.KEY_DOWN | 1 << 13)) {
			input |= 0x20;
		}
		if (GraphicsUtil.isKeyDown(GraphicsUtil.KEY_FIRE | 1 << 10)) {
			input |= 4;
		}
		p.setFlags(input);
	}

	public static boolean isLeft(final int input) {
		return (input & 1) != 0;
	}

	public static boolean isRight(final int input) {
		return (input & 8) != 0;
	}

	public static boolean isUp(final int input) {
		return (input & 2) != 0;
	}

	public static boolean isAction(final int input) {
		return (input & 4) != 0;
	}

	public static boolean isChargeLeft(final int input) {
		return (input & 0x10) != 0;
	}

	public static boolean isChargeRight(final int input) {
		return (input & 0x40) != 0;
	}

	public static boolean isChargeBoth(final int input) {
		return (input & 0x20) != 0;
	}

	/**
	 * When the awaited tutorial action happens: plays effect 8, stops waiting, and shows message
	 * 125 plus GraphicsUtil.random(0, 2) for 10 ticks.
	 */
	public final void onTutorialAction(final int action) {
		if (action == pendingAction) {
			triggerEffect(8);
			pendingAction = -1;
			scheduleTimer(125 + GraphicsUtil.random(0, 2), 10, 0);
		}
	}

	/**
	 * Button 0 of dialog 1 for the awaited action enters that action's level and ends the run with
	 * reason 3, which showResult reports with text from table 175.
	 */
	public final void onDialogResult(final int dialog, final int button, final int action) {
		switch (dialog) {
			case 1:
				if (button == 0 && pendingAction == action) {
					enterLevel(pendingActionLevel);
					endRun(getState(), 3, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the level preview for a level item on the map screen. Translation is reset to the
	 * origin, and drawing is clipped to the band from layout[41] to layout[42]. Locked levels show
	 * black, and a black wipe of flashTimer percent of the width shrinks by 15 per call. The track
	 * overlay, the borders above and below the band, and the scroller follow. Returns 3 for a
	 * level item and 0 otherwise.
	 */
	public final int drawMapScreen(final Graphics g, final int screen, final int item, final int offsetX) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (GameSettings.getItemType(screen, item) == 36) {
			final int slot = selectedSlot;
			GraphicsUtil.pushClip(g);
			final int[] layout = this.layout;
			final int top = layout[41];
			final int bottom = layout[42];
			if (GraphicsUtil.clipRect(g, g.getClipX() + offsetX, top, g.getClipWidth(), bottom - top)) {
				if (isLevelAvailable(slot)) {
					drawLevel(g, slot);
					if (flashTimer > 0) {
						g.setColor(0);
						g.fillRect(0, top, flashTimer * GraphicsUtil.getWidth() / 100, bottom - top);
						flashTimer -= 15;
					}
				} else {
					g.setColor(0);
					g.fillRect(0, top, GraphicsUtil.getWidth(), bottom - top);
				}
				GraphicsUtil.setPalette(isLevelAvailable(slot) ? 2 : -1, 1);
				drawTrack(g, slot);
			}
			GraphicsUtil.popClip(g);
			if (top > 0) {
				drawBorders(g, 0, top, bottom, true, false);
			}
			if (bottom > 0) {
				drawBorders(g, 0, top, bottom, false, true);
			}
			drawScroller(g);
			return 3;
		}
		return 0;
	}

	/**
	 * Moves and draws the scroller. Content narrower than the menu (negative range) is centred.
	 * Otherwise it slides 4 per frame between 2 and −scrollRange, pausing 6 frames at each end;
	 * content 100 wider than the menu runs from 2 to −100 and back.
	 */
	private void drawScroller(final Graphics g) {
		if (scrollKind == -1) {
			return;
		}
		final int left = GraphicsUtil.getWidth() - GameSettings.getMenuWidth() >> 1;
		if (scrollRange < 0) {
			scrollPos = -scrollRange / 2;
		} else if (scrollPause > 0) {
			scrollPause--;
		} else {
			scrollPos += scrollSpeed;
			if (scrollPos < -scrollRange) {
				scrollSpeed *= -1;
				scrollPos = -scrollRange;
				scrollPause = 6;
			} else if (scrollPos > 2) {
				scrollSpeed *= -1;
				scrollPos = 2;
				scrollPause = 6;
			}
		}
		if (scrollKind == -2) {
			final int spacing = GraphicsUtil.getSpriteWidth(5);
			// Medal row: each drawMedal call returns the x after its entry, so categories 0, 2, 1
			// and 3 line up in that order and missing medals take no room.
			drawMedal(g, 207, 3,
					drawMedal(g, 205, 1, drawMedal(g, 206, 2, drawMedal(g, 204, 0, scrollPos + left, spacing), spacing),
							spacing),
					spacing);
			return;
		}
		GraphicsUtil.drawString(g, 5, Lookup.getText(scrollKind), scrollPos + left, scrollY, 20);
	}

	/**
	 * Draws a label and medal sprite medal − 1 when the selected level has a medal in the
	 * category. Returns the x after the label, one spacing, the icon and two more spacings,
	 * matching bonusWidth.
	 */
	private int drawMedal(final Graphics g, final int labelId, final int category, int x, final int spacing) {
		final int medal;
		if ((medal = medalFor(selectedSlot, category)) > 0) {
			GraphicsUtil.drawString(g, 5, Lookup.getText(labelId), x, scrollY, 20);
			final int iconX = x + (GraphicsUtil.stringWidth(Lookup.getText(labelId), 5) + spacing);
			GraphicsUtil.drawSprite(g, 5, iconX, scrollY, medal - 1);
			x = iconX + 2 * spacing;
		}
		return x;
	}

	/**
	 * Custom drawing for menu screens: 0 the logo (growing the top padding to count(15) + 6 if
	 * needed), 5 the map, 9 the result rows, 12 the title and 14 the achievements. The return
	 * values are 2, the map's result, 1, 1 and 0 respectively, and 0 for any other screen.
	 */
	public final int drawScreen(final Graphics g, final int screen, final int item, final int offsetX) {
		int result = 0;
		switch (screen) {
			case 0: {
				final int padding = GameSettings.getTopPadding();
				final int needed = Lookup.count(15) + 6;
				if (padding < needed) {
					GameSettings.addTopPadding(needed - padding);
				}
				final int logoWidth = Lookup.getWidth(15);
				GraphicsUtil.drawImage(g, 15, GraphicsUtil.getWidth() - logoWidth >> 1, 3);
				result = 2;
				break;
			}
			case 5:
				result = drawMapScreen(g, screen, item, offsetX);
				break;
			case 9:
				drawTrackInfo(g, screen);
				result = 1;
				break;
			case 12:
				drawTitle(g);
				result = 1;
				break;
			case 14:
				drawAchievementScreen(g, item);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Fills the area above top with tile row 1, going upward from top − 2·tile, then draws the top
	 * border. Below bottom it draws the bottom border, then tile row 1 down to the screen bottom.
	 */
	private void drawBorders(final Graphics g, final int x, final int top, final int bottom, final boolean drawTop,
			final boolean drawBottom) {
		final int tile = Lookup.getWidth(14);
		if (drawTop) {
			int y = top - tile;
			while (y > 0) {
				y -= tile;
				drawRepeated(g, 14, 1, x, y);
			}
			drawTopBorder(g, x, top);
		}
		if (drawBottom) {
			drawBottomBorder(g, x, bottom);
			for (int y = bottom + tile; y < GraphicsUtil.getHeight(); y += tile) {
				drawRepeated(g, 14, 1, x, y);
			}
		}
	}

	/**
	 * Menu background. Table 338 can turn it off per screen (column 1 equal to 0). When the menu
	 * state is nonzero, tile row 1 scrolls with time, and every screen except 5 also gets the
	 * sliding panel borders.
	 */
	public final void drawBackground(final Graphics g, final int screen, final int x) {
		final int row;
		if ((row = Lookup.findRow(338, 0, screen)) >= 0 && Lookup.get(338, row, 1) == 0) {
			return;
		}
		if (GameSettings.getMenuState() != 0) {
			final int tile = Lookup.getWidth(14);
			final int start = -GraphicsUtil.getTime() % tile;
			for (int y = start; y < GraphicsUtil.getHeight(); y += tile) {
				drawRepeated(g, 14, 1, x - start - tile, y);
			}
			if (screen == 5) {
				return;
			}
			drawBorders(g, x, panelTop, panelBottom, true, true);
		}
	}

	public final boolean isValid(final int value) {
		return value != -1;
	}

	/**
	 * Achievement menu items: unlocked ones are drawn with the icon on both sides, locked ones in
	 * font 8. Returns true when it drew the item itself.
	 */
	public final boolean drawMenuItem(final Graphics g, final int font, final String text, final int x, final int y,
			final int anchor) {
		if (GameSettings.focusedItem == -1) {
			return false;
		}
		switch (GameSettings.getScreen()) {
			case 14: {
				final int item = GameSettings.focusedItem;
				if (isAchievementUnlocked(item)) {
					final int spacing = GraphicsUtil.getSpriteWidth(5);
					GraphicsUtil.drawSprite(g, 5, x - spacing, y + 1, 0);
					GraphicsUtil.drawString(g, font, text, x, y, anchor);
					GraphicsUtil.drawSprite(g, 5, x + GraphicsUtil.stringWidth(text, font) + spacing, y + 1, 0);
				} else {
					GraphicsUtil.drawString(g, 8, text, x, y, anchor);
				}
				return true;
			}
			default:
				return false;
		}
	}

	public final boolean isCustomMenu() {
		return false;
	}

	/**
	 * For an unlocked achievement, its description (table 324 column 1) becomes the scroller once
	 * per change of focus. For a locked one, three question marks sway on the sine and cosine of
	 * the time. A header then shows the set-bit totals of stats 26–33, 18–25 and 10–17 beside
	 * medal sprites 0, 1 and 2.
	 */
	private void drawAchievementScreen(final Graphics g, final int achievement) {
		final int[] layout = this.layout;
		if (isAchievementUnlocked(achievement)) {
			final int textId = Lookup.get(324, achievement, 1);
			if (achievement != lastIconIndex) {
				lastIconIndex = achievement;
				showTag(textId, layout[36] + GraphicsUtil.getFontHeight(5));
			}
			drawScroller(g);
		} else {
			final int phase = (GraphicsUtil.getTime() << 5) % 1024;
			final int sin = GraphicsUtil.sin(phase);
			final int cos = GraphicsUtil.cos(phase);
			final int spread = cos / 40;
			GraphicsUtil.getFontHeight(5);
			final int tilt = sin / 300;
			final int bob = cos / 100;
			final int centerX = (GraphicsUtil.getWidth() >> 1) + sin / 50;
			final int centerY = (GraphicsUtil.getHeight() + layout[36] >> 1) + bob;
			GraphicsUtil.drawString(g, 5, "?", centerX - spread, centerY + tilt, 17);
			GraphicsUtil.drawString(g, 5, "?", centerX, centerY, 17);
			GraphicsUtil.drawString(g, 5, "?", centerX + spread, centerY - tilt, 17);
		}
		int thirdCount = 0;
		for (int i = 10; i <= 17; i++) {
			thirdCount += Bits.count(GameSettings.getStat(i));
		}
		int secondCount = 0;
		for (int i = 18; i <= 25; i++) {
			secondCount += Bits.count(GameSettings.getStat(i));
		}
		int firstCount = 0;
		for (int i = 26; i <= 33; i++) {
			firstCount += Bits.count(GameSettings.getStat(i));
		}
		final int spacing = GraphicsUtil.getSpriteWidth(5) - 1;
		final int columnWidth = GraphicsUtil.charWidth('0', 5) * 2 + spacing;
		final int top = GameSettings.getTop();
		GraphicsUtil.drawString(g, 5, Lookup.getText(65), 2, top, 20);
		int x = 2 + (GraphicsUtil.stringWidth(Lookup.getText(65), 5) + spacing);
		GraphicsUtil.drawSprite(g, 5, x, GameSettings.getTop(), 0);
		x += spacing;
		GraphicsUtil.drawString(g, 5, String.valueOf(firstCount), x, top, 20);
		x += columnWidth;
		GraphicsUtil.drawSprite(g, 5, x, GameSettings.getTop(), 1);
		x += spacing;
		GraphicsUtil.drawString(g, 5, String.valueOf(secondCount), x, top, 20);
		x += columnWidth;
		GraphicsUtil.drawSprite(g, 5, x, GameSettings.getTop(), 2);
		GraphicsUtil.drawString(g, 5, String.valueOf(thirdCount), x + spacing, top, 20);
	}

	/**
	 * Starts both panels size pixels beyond the screen edges and targets size pixels inside, so
	 * animatePanels slides them in.
	 */
	public final void setPanelSize(final int size) {
		panelTop = -size;
		this.panelTopTarget = size;
		panelBottom = GraphicsUtil.getHeight() + size;
		panelBottomTarget = GraphicsUtil.getHeight() - size;
	}

	/**
	 * Eases each panel edge by a fifth of the remaining distance when that exceeds 5, by half when
	 * it is 2 to 5, and all the way when it is 1 or less. From 40 away the steps are 8, 6, 5, 4
	 * and so on.
	 */
	public final void animatePanels() {
		int step;
		if (Math.abs(step = panelTopTarget - panelTop) > 1) {
			if (Math.abs(step) > 5) {
				step /= 5;
			} else {
				step /= 2;
			}
		}
		panelTop += step;
		int stepBottom;
		if (Math.abs(stepBottom = panelBottomTarget - panelBottom) > 1) {
			if (Math.abs(stepBottom) > 5) {
				stepBottom /= 5;
			} else {
				stepBottom /= 2;
			}
		}
		panelBottom += stepBottom;
	}

	/**
	 * Image 14 is a strip of square tiles. Row 2 is the top border, drawn one tile above y; row 0
	 * is the bottom border and row 1 the fill.
	 */
	public final void drawTopBorder(final Graphics g, final int x, final int y) {
		drawRepeated(g, 14, 2, x, y - Lookup.getWidth(14));
	}

	public final void drawBottomBorder(final Graphics g, final int x, final int y) {
		drawRepeated(g, 14, 0, x, y);
	}

	/**
	 * Finds the nearest unit the given unit may take over in mode, among visible, unoccupied units
	 * that have an entry in pairIndex. Distances come from unitDistance, using table 178's point
	 * (column 4) and range (column 5 × rangeScale). The scan stops at the first candidate farther
	 * than the one before it and returns the best seen so far, or -1.
	 */
	public final int findTarget(final int unit, final int mode, final int extraRange, final int rangeScale) {
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		if (isUnitVisible(unit) && isUnitActive(unit)) {
			final int[] table = Lookup.ints(178);
			final int count = unitCount();
			int previousDistance = Integer.MAX_VALUE;
			for (int i = 0; i < count; i++) {
				if (isUnitVisible(i) && !isUnitOccupied(i)) {
					final byte type = unitState[i][0];
					final int entry;
					if (unit != i && (entry = pairEntry(mode, type)) >= 0) {
						// base = entry * 10 reads table 178 as rows of 10 ints.
						final int base = entry * 10;
						final int distance;
						if ((distance = unitDistance(unit, i, table[4 + base], table[5 + base] * rangeScale,
								extraRange)) < bestDistance) {
							bestDistance = distance;
							best = i;
						}
						if (distance > previousDistance) {
							return best;
						}
						previousDistance = distance;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Modes other than 0 and 4 only remember the nearest takeover target in vars[16], using a wide
	 * range and only while not aiming. Modes 0 and 4 enter the nearest reachable unit right away.
	 */
	public final void updateTargets(final PlayerStats p) {
		final int mode = p.mode;
		final int slot = p.slot;
		if (mode != 0 && mode != 4) {
			final int[] vars;
			if (getUnitStatus(slot) == 0 && (vars = p.variables)[10] == 0) {
				vars[16] = findTarget(slot, 0, 6144000, 20);
			}
			return;
		}
		final int target;
		if ((target = findTarget(slot, mode, 186368, 1)) >= 0) {
			enterUnit(p, target);
		}
	}

	/**
	 * Puts the player into target. Going from a vehicle into another vehicle, the player first
	 * returns to the on-foot unit, and a non-persistent old vehicle (table 177 column 8 ≤ 0) is
	 * detached. The pair row of table 178 then decides the rest: column 3 < 0 hides the rider,
	 * otherwise the rider is attached at that point. Column 4 < 0 aligns the target at column 2
	 * speed, otherwise the velocity scaled by column 2 is applied at that point. Returns false
	 * when no pair row exists.
	 */
	private boolean enterUnit(final PlayerStats p, final int target) {
		int mode = p.mode;
		int slot = p.slot;
		final byte targetType = unitState[target][0];
		if (mode != 0 && targetType != 0) {
			enterUnit(p, currentIndex);
			setUnitCollidable(slot, true);
			final boolean persistent = Lookup.get(177, unitState[slot][0], 8) > 0;
			if (!persistent) {
				detachUnit(slot);
				resetPlayer(slot);
			}
			mode = 0;
			slot = currentIndex;
		}
		final int entry;
		if ((entry = pairEntry(mode, targetType)) >= 0) {
			final FixedVec2 velocity = FixedVec2.obtain();
			getVelocity(velocity);
			final int attachPoint = Lookup.get(178, entry, 3);
			final int speed = Lookup.get(178, entry, 2);
			if (attachPoint < 0) {
				setUnitEnabled(slot, false);
				setUnitVisible(slot, false);
			} else {
				attachUnit(slot, target, attachPoint, Lookup.get(178, entry, 8), Lookup.get(178, entry, 9),
						Lookup.get(178, entry, 6), Lookup.get(178, entry, 7));
			}
			p.setConfig(targetType, target, createVariables(targetType));
			final int forcePoint;
			if ((forcePoint = Lookup.get(178, entry, 4)) < 0) {
				alignUnit(target, slot, speed);
			} else {
				velocity.scale(speed);
				applyPointForce(forcePoint, velocity);
			}
			FixedVec2.release(velocity);
			switchMode(p, targetType, target, slot);
			setUnitEnabled(target, true);
			return true;
		}
		return false;
	}

	/**
	 * Finishes a change of controlled unit. It resets player state, zeroes the new unit's
	 * cooldowns and makes the new unit non-collidable. If there was a previous unit, it gets delay
	 * 24 when its status is 0. Unless its status is 1, it becomes collidable and is detached, or
	 * set to linger if persistent. The mode's variables are then initialised, and the new unit
	 * counts in kills the first time it is entered, unless it is the on-foot unit.
	 */
	private void switchMode(final PlayerStats p, final int mode, final int unit, final int previous) {
		this.fallDistance = 0;
		p.clearFlags(4);
		byte previousType = -1;
		if (previous >= 0) {
			previousType = unitState[previous][0];
		}
		final int[] vars = p.variables;
		p.suppressed = false;
		p.reset();
		Lookup.fill(unitCooldowns[unit], 0);
		setUnitCollidable(unit, false);
		if (previous >= 0) {
			if (getUnitStatus(previous) == 0) {
				setUnitDelay(previous, 24);
			}
			if (getUnitStatus(previous) != 1) {
				setUnitCollidable(previous, true);
				final boolean persistent = Lookup.get(177, unitState[previous][0], 8) > 0;
				if (!persistent) {
					detachUnit(previous);
					resetPlayer(previous);
				} else {
					setUnitLinger(previous);
				}
			}
			// Command 46 with -1 clears the queued mission and restores speed.
			onCommand(46, -1);
		}
		// Persistent units get [3] set, so unitDistance will not offer them as a target until they
		// have been out of range once.
		if (Lookup.get(177, getUnitState(unit)[0], 8) > 0) {
			getUnitState(unit)[3] = 1;
		}
		final int effect;
		if (previous >= 0 && (effect = Lookup.get(177, mode, 12)) >= 0) {
			triggerEffect(effect);
		}
		switch (mode) {
			case 0:
				setUnitCollidable(unit, true);
				// Setting vars[12] to tick − 15 leaves 5 ticks of jump cooldown and lets running
				// start at once.
				vars[12] = this.tick - 15;
				vars[11] = this.tick - 100;
				vars[14] = 0;
				vars[0] = -1;
				break;
			case 2:
				vars[27] = 25;
				// fall through: the dash mode shares the rolling setup
			case 1:
				vars[16] = -1;
				vars[9] = 0;
				vars[17] = -1;
				// Latches any key held at the switch so it acts only after it is released.
				vars[3] = isUp(p.input) ? 1 : 0;
				vars[4] = isLeft(p.input) ? 1 : 0;
				vars[5] = isRight(p.input) ? 1 : 0;
				vars[21] = -1;
				vars[22] = -1;
				vars[23] = -1;
				vars[19] = 0;
				vars[20] = 0;
				vars[18] = 0;
				resetSpin(vars);
				break;
			case 3: {
				vars[9] = 9000;
				vars[11] = 0;
				vars[3] = isUp(p.input) ? 1 : 0;
				vars[4] = isLeft(p.input) ? 1 : 0;
				vars[5] = isRight(p.input) ? 1 : 0;
				if (previous >= 0) {
					GameSettings.postEvent(45, 7);
				}
				final FixedVec2 velocity = FixedVec2.obtain();
				getVelocity(velocity);
				// A slow or leftward glider is pushed in x; at vx −1000 the push is 4000.
				if (getSpeed() < 3000 || velocity.posX < 0) {
					int push = 3000;
					if (velocity.posX < 0) {
						push = 3000 - velocity.posX;
					}
					addUnitVelocity(p.slot, push, 0, 1024);
				}
				FixedVec2.release(velocity);
				break;
			}
			case 4:
				vars[17] = -1;
				vars[27] = -1;
				vars[28] = 0;
				vars[21] = 0;
				vars[3] = isUp(p.input) ? 1 : 0;
				vars[4] = isLeft(p.input) ? 1 : 0;
				vars[5] = isRight(p.input) ? 1 : 0;
				vars[16] = 0;
				vars[22] = 0;
				vars[23] = -1;
				vars[24] = 0;
				vars[25] = -1;
				if (previous >= 0) {
					GameSettings.postEvent(45, 8);
				}
				break;
			case 5:
				vars[9] = 174;
				vars[10] = -1;
				vars[11] = 0;
				vars[12] = 0;
				vars[15] = 1;
				vars[14] = 0;
				getState().registerEvent(4, true);
				// Entering with up held sets vars[17] to 0 and records the tick, so the rope is
				// not let go at once.
				vars[17] = isUp(p.input) ? 0 : 1;
				if (vars[17] == 0) {
					vars[18] = this.tick;
				}
				showHint(-1, 23, -1, false);
				break;
			default:
				break;
		}
		if (previous > -1) {
			getUnitState(previous)[5] = 1;
			if (previousType == 3) {
				onTutorialAction(7);
			}
		}
		if (unit > -1) {
			final byte[] state;
			// kills counts the distinct units entered, excluding the on-foot unit.
			if ((state = getUnitState(unit))[4] == 0 && unit != this.currentIndex) {
				kills++;
			}
			state[4] = 1;
			state[8] = 0;
			p.countHit();
		}
	}

	private void setUnitLinger(final int unit) {
		this.unitState[unit][8] = 120;
	}

	public final void exitUnit(final PlayerStats p, final int vx, final int vy) {
		leaveUnit(p, vx, vy, false);
	}

	/**
	 * Drops the player off the vehicle. The on-foot unit is placed beside it on the side given by
	 * table 177 column 3, respawned if needed, and given (vx, vy) scaled by column 2 unless that
	 * is 0. switchMode then makes it the controlled unit. delayed sets vars[11] back 100 ticks
	 * after the switch.
	 */
	public final void leaveUnit(final PlayerStats p, final int vx, final int vy, final boolean delayed) {
		cancelTimer(145);
		onTutorialAction(12);
		final int speedScale = Lookup.get(177, p.mode, 2);
		final int side = Lookup.get(177, p.mode, 3);
		final int walker = this.currentIndex;
		final int vehicle = p.slot;
		placeUnitBeside(walker, vehicle, side);
		setUnitProperty(walker, 1, 8192);
		if (needsRespawn(walker)) {
			respawnUnit(walker);
		}
		if (speedScale != 0) {
			addUnitVelocity(walker, vx, vy, speedScale);
		}
		setUnitEnabled(walker, true);
		setUnitVisible(walker, true);
		p.setConfig(0, walker, createVariables(0));
		switchMode(p, 0, walker, vehicle);
		if (delayed) {
			p.variables[11] = this.tick - 100;
		}
	}

	/**
	 * Mode and type index a 6×6 table, so both must be in 0..5.
	 */
	private int pairEntry(final int mode, final int type) {
		return this.pairIndex[mode][type];
	}

	/**
	 * Returns the squared distance (>> 10) from the unit to the other unit's position, or to one
	 * of its points. The distance is returned only when it is positive, below the sum of both
	 * radii plus extra, and the other unit's [3] flag is clear; range replaces the other unit's
	 * radius when it is ≥ 0. Any out-of-range or zero distance clears that flag; all other cases
	 * return Integer.MAX_VALUE.
	 */
	public final int unitDistance(final int unit, final int other, final int pointIndex, final int range,
			final int extra) {
		final FixedVec2 point = scratchVec;
		final FixedVec2[] positions = this.unitPositions;
		final long targetX;
		final long targetY;
		if (pointIndex < 0) {
			final FixedVec2 otherPos = positions[other];
			targetX = otherPos.posX;
			targetY = otherPos.posY;
		} else {
			getUnitPoint(other, pointIndex, point);
			targetX = point.posX;
			targetY = point.posY;
		}
		final FixedVec2 origin = positions[unit];
		final long dx = origin.posX - targetX;
		final long dy = origin.posY - targetY;
		final long otherRange = range < 0 ? getUnitRadius(other) : range;
		final long unitRange = getUnitRadius(unit);
		final long distance;
		if ((distance = dx * dx + dy * dy >> 10) > 0L && distance < unitRange + otherRange + extra) {
			if (unitState[other][3] == 0) {
				return (int) distance;
			}
		} else {
			unitState[other][3] = 0;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Menu command states: 1 enabled, -1 disabled, 0 not handled here. Command 7 enables a level
	 * below 19 that is available, or any such level while debug flag 1 is on, with 255 meaning the
	 * current level. Command 8 is disabled when findDefault returns the current level. Command 11
	 * needs play to be running, 13 and 14 depend on aborted, and 15 on the first-map-visit flag.
	 */
	public final int getCommandState(final int key, int param) {
		switch (key) {
			case 7:
				if (param == 255) {
					param = levelIndex;
				}
				if (param < 19 && (GraphicsUtil.isDebugFlag(1) || isLevelAvailable(param))) {
					return 1;
				}
				return -1;
			case 8:
				if (findDefault(levelIndex) == levelIndex) {
					return -1;
				}
				return 1;
			case 9:
				return 1;
			case 11:
				if (isPlaying()) {
					return 1;
				}
				return -1;
			case 12:
				return -1;
			case 13:
				if (aborted) {
					return 1;
				}
				return -1;
			case 14:
				if (!aborted) {
					return 1;
				}
				return -1;
			case 15:
				if (GameSettings.getFlag(50, 0)) {
					return 1;
				}
				return -1;
			default:
				return 0;
		}
	}

	public final int getLevelSceneHeight() {
		return 29;
	}

	/**
	 * One-time setup before any level starts. Layout comes first, then pairIndex is built from
	 * table 178 (column 0 the mode, column 1 the type; a later row for the same pair replaces an
	 * earlier one). Then the hint bit set, the subclass resources, one map item per level and the
	 * subclass hook.
	 */
	public final void init() {
		layoutAll();
		needsRedraw = true;
		messageLines = new Vector();
		this.pairIndex = new int[6][6];
		final int[][] table = this.pairIndex;
		for (int i = 0; i < 6; ++i) {
			for (int j = 0; j < 6; ++j) {
				table[i][j] = -1;
			}
		}
		final int len = Lookup.count(178);
		for (int i = 0; i < len; ++i) {
			final int type = Lookup.get(178, i, 1);
			table[Lookup.get(178, i, 0)][type] = i;
		}
		new FixedVec2();
		visitedFlags = Lookup.newBitSet(64, false);
		resetHints();
		reloadResources();
		addLevelItems();
		onInit();
	}

	private void resetHints() {
		Lookup.fill(visitedFlags, 0);
		lastLevelSeen = -1;
		currentHint = -1;
	}

	/**
	 * Starts the chosen level. The set of shown hints is only cleared when the level changes, so
	 * restarting the same level keeps them marked.
	 */
	public final void startLevel(final boolean showLoading) {
		gameOver = false;
		if (showLoading) {
			GameSettings.showLoading(150);
		}
		levelIndex = chosenLevel;
		if (lastLevelSeen != levelIndex) {
			resetHints();
			lastLevelSeen = levelIndex;
		}
		resetLevelFlags(false);
		if (showLoading) {
			GameSettings.hideLoading();
		}
	}

	public final boolean isCommandDisabled(final int command) {
		return false;
	}

	public final void onMenuEvent(final int event, final int value) {
	}

	public final boolean allowsCommand(final int command) {
		switch (command) {
			case 6:
			case 7:
			case 9:
			case 10:
				return false;
			default:
				return true;
		}
	}

	/**
	 * After a pause with redraw, resets the palette and the HUD. In modes 1 and 2 it clears both
	 * charges, the boost, the release tick and the drive direction; in mode 5 it clears the rope
	 * hold flag.
	 */
	public final void onResume(final boolean redraw) {
		if (redraw) {
			GraphicsUtil.setPalette(8, -1);
			needsRedraw = true;
		}
		if (redraw) {
			final int phase = getPhase();
			final int[] vars = getState().variables;
			switch (phase) {
				case 1:
				case 2:
					vars[14] = 0;
					vars[15] = 0;
					vars[19] = 0;
					vars[20] = 0;
					vars[18] = 0;
					vars[9] = 0;
					break;
				case 5:
					vars[14] = 0;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Prepares menu scenes; the panels default to just inside the menu area and are set without
	 * animation. Scene 5 records and saves the first map visit, clears hints and restarts the map
	 * wipe. Scene 14 lays out the achievement list, scene 0 sets gameOver and saves when coming
	 * from scene 26, scene 6 refreshes, and scene 9 builds the result rows.
	 */
	public final void enterScene(final int sceneId, final int previousId) {
		GameSettings.resetMenu();
		int bottom = GraphicsUtil.getUsableHeight() - 4;
		int top = GameSettings.getTop() + 4;
		scrollKind = -1;
		GameSettings.setItemSpacing(0);
		if (sceneId == 22) {
			GameSettings.selectItem(sceneId, GameSettings.indexOfId(22, 43));
		} else if (sceneId == 5) {
			if (!GameSettings.getFlag(50, 0)) {
				GameSettings.setFlag(50, 0, true);
				GameSettings.save();
			}
			interruptible = true;
			resetHints();
			if (selectedSlot >= 0) {
				GameSettings.selectItem(sceneId, selectedSlot);
			}
			startTrackSwitch();
		} else if (sceneId == 14) {
			final int[] layout = this.layout;
			GameSettings.setItemSpacing((GraphicsUtil.getSpriteWidth(5) << 1) - 3);
			GameSettings.setBottom(layout[36] - GraphicsUtil.getFontHeight(1));
			GameSettings.addTopPadding(layout[35]);
			top = GraphicsUtil.getFontHeight(1) + layout[35];
			bottom = layout[36];
			lastIconIndex = -1;
		} else if (sceneId == 0) {
			mapCameraReset = true;
			gameOver = true;
			if (previousId == 26) {
				GameSettings.save();
			}
		} else if (sceneId == 6) {
			GameSettings.refreshScreen(sceneId);
		} else if (sceneId == 9) {
			buildInfoLines(sceneId);
		}
		panelTopTarget = top;
		panelBottomTarget = bottom;
		panelTop = top;
		panelBottom = bottom;
	}

	/**
	 * Menu and game commands; returns true when handled. Commands 10 and 11 fall through to the
	 * end, which clears aborted and closes screen 9.
	 */
	public final boolean onCommand(final int cmd, final int argument) {
		switch (cmd) {
			case 10:
				break;
			case 11:
				if (chosenLevel != levelIndex) {
					chosenLevel = levelIndex;
				}
				break;
			case 12:
				aborted = true;
				if (chosenLevel != levelIndex) {
					chosenLevel = levelIndex;
				}
				GameSettings.closeScreen(9);
				return true;
			case 13: {
				// Command 13 runs one step per call. First comes the score board if a submitted
				// score is pending, then one newly unlocked achievement with its texts. Only when
				// both are done are the level flags updated and progress saved.
				if (getState().hasWon() && hintPending) {
					hintPending = false;
					GameSettings.postEvent(6, 12);
					GameSettings.openScoreBoard();
					return true;
				}
				final int achievement;
				if ((achievement = pollPending()) >= 0) {
					Lookup.setText(232, Lookup.getText(Lookup.get(324, achievement, 1)));
					Lookup.setText(231, Lookup.getText(Lookup.get(324, achievement, 0)));
					GameSettings.postEvent(6, 11);
					return true;
				}
				// The XOR with the level-start mask gives the slot types whose unlock state
				// changed, and applyLevelMask marks every level whose mask shares such a bit.
				applyLevelMask(computeUnlockMask() ^ statsMask);
				GameSettings.save();
				GameSettings.postEvent(7, 6);
				return true;
			}
			case 16:
				GameSettings.save();
				GameSettings.postEvent(8, 5);
				GameSettings.setSelection(selectedSlot);
				return true;
			case 17:
				GameSettings.postEvent(8, 5);
				selectedSlot = findDefault(levelIndex);
				GameSettings.setSelection(Lookup.findRow(325, 0, selectedSlot));
				return true;
			case 36:
				if (isLevelAvailable(argument)) {
					chosenLevel = argument;
					GameSettings.postEvent(10, -1);
				}
				return true;
			case 42:
				showResult();
				return true;
			case 43:
				endRun(getState(), 1, false);
				return true;
			case 44:
				endRun(getState(), 2, false);
				return true;
			case 45: {
				final int priority;
				// Only missions with column 5 equal to 1 and a priority (column 4) above the
				// current one take over. The bonus is column 2 scaled by 1300/1024 and negated, so
				// a value of 100 lowers speed by 126 on each call that runs ticks.
				if (1 == Lookup.get(327, argument, 5) && (priority = Lookup.get(327, argument, 4)) > this.queuedIndex) {
					activeMission = argument;
					speedBonus = -(Lookup.get(327, argument, 2) * 1300 >> 10);
					waveStartFrame = -1;
					this.queuedIndex = priority;
				}
				return true;
			}
			case 46: {
				int kind = 0;
				if (argument >= 0) {
					kind = Lookup.get(327, argument, 5);
				}
				// Ending the active mission, or any call with a negative argument, sets the bonus
				// from column 3 of the active mission, scaled, and clears queuedIndex.
				if (argument == activeMission && 1 == kind || argument < 0) {
					speedBonus = Lookup.get(327, activeMission, 3) * 1300 >> 10;
					this.queuedIndex = -1;
				}
				return true;
			}
			case 47:
				timerStopped = false;
				applyToControls(argument, true);
				return true;
			case 48:
				timerStopped = true;
				applyToControls(argument, false);
				return true;
			default:
				return false;
		}
		aborted = false;
		GameSettings.closeScreen(9);
		return true;
	}

	/**
	 * Until the first map visit (flag 50 bit 0), every item of screen 4 is set to value and event
	 * 6 is posted with 4, instead of opening screen value.
	 */
	private static void applyToControls(final int value, final boolean flag) {
		if (!GameSettings.getFlag(50, 0)) {
			final int count = GameSettings.getItemCount(4);
			for (int j = 0; j < count; ++j) {
				GameSettings.setItemValue(4, j, value);
			}
			GameSettings.postEvent(6, 4);
			return;
		}
		GameSettings.showScreen(value, flag);
	}

	/**
	 * Resets everything a run needs. It must run after levelIndex is set, since it reads table
	 * 323, builds unitPositions from unitCount() and places the player. Message 223 is shown
	 * exclusively until startPlay cancels it, and the accumulator starts full so the first update
	 * runs a tick.
	 */
	public final void resetLevelFlags(final boolean showLoading) {
		if (showLoading) {
			GameSettings.showLoading(150);
		}
		resetTimers();
		scheduleTimer(223, Integer.MAX_VALUE, 2);
		kills = 0;
		inMenu = true;
		frame = 0;
		this.tick = 0;
		delayTimer = -1;
		fadeFrames = -1;
		hoverTarget = -1;
		hoverStartFrame = -1;
		hoverPower = 0;
		speedBonus = 0;
		speedPerTick = 1300;
		accumulator = 1024;
		queuedIndex = -1;
		messageDuration = -1;
		pendingMessage = -1;
		// A tutorial level queued earlier is entered only when loading is shown; either way the
		// request is dropped.
		if (showLoading && pendingAction >= 0 && pendingActionLevel >= 0) {
			enterLevel(pendingActionLevel);
		}
		pendingAction = -1;
		pendingActionLevel = -1;
		lastTitleId = -1;
		currentHint = -1;
		pendingCheckpoint = -1;
		approachSide = 1;
		pendingCheckpoint = -1;
		checkpointEvent = -1;
		activeBits = Lookup.newBitSet(8, false);
		fallDistance = 0;
		waveStartFrame = -1;
		queuedIndex = -1;
		lastEventFrame = -1;
		unlockMask = 0;
		// The table value is multiplied by 1000; 0 or less means the level is untimed.
		timeLeft = Lookup.get(323, levelIndex, 23) * 1000;
		hasTimeLimit = timeLeft > 0;
		statsMask = computeUnlockMask();
		GameSettings.setFlag(46, levelIndex, true);
		GameSettings.setFlag(48, levelIndex, false);
		setLevelParams(levelIndex);
		final int count = unitCount();
		this.unitPositions = new FixedVec2[count];
		for (int i = 0; i < count; ++i) {
			this.unitPositions[i] = new FixedVec2();
		}
		setupUnits();
		// A level that starts in mode 3 spawns the on-foot unit at the vehicle and then enters it,
		// so the entering effects and glide start speed apply. Other modes switch straight to the
		// start unit.
		if (getState().mode == 3) {
			final int vehicle = getActiveIndex();
			getState().setConfig(0, currentIndex, createVariables(0));
			final FixedVec2 spawn = FixedVec2.obtain();
			spawn.copyFrom(this.unitPositions[vehicle]);
			setUnitPosition(currentIndex, spawn);
			FixedVec2.release(spawn);
			switchMode(getState(), 0, currentIndex, -1);
			setUnitEnabled(currentIndex, true);
			setUnitVisible(currentIndex, true);
			enterUnit(getState(), vehicle);
		} else {
			switchMode(getState(), getState().mode, getActiveIndex(), -1);
		}
		setUnitEnabled(getActiveIndex(), true);
		onLevelStarted();
		needsRedraw = true;
		GameSettings.save();
		if (showLoading) {
			GameSettings.hideLoading();
		}
	}

	public final void resetMenuState() {
		GameSettings.setValue(8, 1);
		GameSettings.setValue(41, -1);
	}

	public final long getTimeStep() {
		return 42L;
	}

	/**
	 * After a size change the panels snap to the new menu area, the layout is recomputed, and the
	 * HUD and map caption are redone.
	 */
	public final void onSizeChanged() {
		panelBottomTarget = GraphicsUtil.getUsableHeight() - 4;
		panelBottom = panelBottomTarget;
		panelTopTarget = GameSettings.getTop() + 4;
		panelTop = panelTopTarget;
		reloadResources();
		layoutAll();
		needsRedraw = true;
		lastCaption = null;
	}

	/**
	 * Layout that depends on screen size. Slot 34 is the height of the HUD strip below y 171, and
	 * slot 36 the bottom of the achievement area, two font lines above the usable height. Slot 35
	 * is its top: h/7, or just under the menu top on screens below 160 pixels. Slot 40 is the
	 * caption offset above the selected map node.
	 */
	private void layoutHud() {
		final int w = GraphicsUtil.getWidth();
		final int h = GraphicsUtil.getHeight();
		this.layout[27] = w >> 1;
		this.layout[28] = this.layout[30] - GraphicsUtil.getFontHeight(7);
		this.layout[25] = w >> 1;
		this.layout[26] = h >> 1;
		this.layout[21] = w * 97 / 100;
		this.layout[22] = this.layout[30];
		this.layout[23] = this.layout[21];
		this.layout[24] = this.layout[30] - GraphicsUtil.getFontHeight(7);
		this.layout[16] = h * 3 / 100;
		this.layout[17] = 0 + this.layout[30];
		this.layout[18] = 6;
		this.layout[33] = -1;
		this.layout[34] = h - 171;
		this.layout[36] = GraphicsUtil.getUsableHeight() - GraphicsUtil.getFontHeight(7) * 2;
		this.layout[35] = h / 7;
		if (GraphicsUtil.getHeight() < 160) {
			this.layout[35] = GameSettings.getTop() + (GraphicsUtil.getFontHeight(5) >> 1);
		}
		this.layout[37] = w;
		this.layout[38] = h * 90 / 100;
		this.layout[39] = w * 95 / 100;
		this.layout[40] = -(GraphicsUtil.getFontHeight(7) + 4 + 12);
	}

	/**
	 * Map band from y 11 down to 17 pixels plus one font-5 line above the usable bottom.
	 */
	private void layoutFooter() {
		this.layout[41] = 11;
		this.layout[42] = GraphicsUtil.getUsableHeight() - 17 - GraphicsUtil.getFontHeight(5);
	}

	/**
	 * Allocates layout only once, so the array survives size changes.
	 */
	public final void layoutAll() {
		if (this.layout == null) {
			this.layout = new int[43];
		}
		final int w = GraphicsUtil.getWidth();
		final int h = GraphicsUtil.getHeight();
		this.layout[16] = w - h * 3 / 100;
		this.layout[17] = 0 + h * 3 / 100;
		this.layout[18] = 10;
		layoutHud();
		layoutFooter();
	}

	/**
	 * image is a column of square tiles. row picks the tile shown by shifting the draw position up
	 * row tiles and clipping to one tile height, and the tile is repeated rightward from x.
	 */
	public static void drawRepeated(final Graphics g, final int image, final int row, int x, final int y) {
		final int w = GraphicsUtil.getWidth();
		final int tile = Lookup.getWidth(image);
		final int height = tile;
		final int drawY = y - row * height;
		GraphicsUtil.pushClip(g);
		if (GraphicsUtil.clipRect(g, x, y, w - x, height)) {
			for (; x < w; x += tile) {
				GraphicsUtil.drawImage(g, image, x, drawY);
			}
		}
		GraphicsUtil.popClip(g);
	}

	/**
	 * Builds the result text rows and, in infoRowEnds, pairs of {medal tier, bottom y} for up to
	 * five blocks. Score and percent always appear. On non-early levels they are followed by time
	 * left (timed and running), best combo, extra ×128 as fixed point (finished runs only) and
	 * kills out of maxIndex(). A block can wrap over several lines, so its bottom y is the line
	 * count so far × line height.
	 */
	private final void buildInfoLines(final int screen) {
		if (this.infoLines == null) {
			this.infoLines = new Vector();
			this.infoRowEnds = new int[10];
		}
		Lookup.fill(this.infoRowEnds, 0);
		final Vector lines = this.infoLines;
		final int[] rowEnds = this.infoRowEnds;
		final int lineH = Math.max(GameSettings.getLineHeight(5, screen), GraphicsUtil.getSpriteHeight(5) + 1);
		final int width = GraphicsUtil.getWidth() - 2 * GraphicsUtil.getSpriteWidth(5);
		lines.removeAllElements();
		final PlayerStats p = getState();
		final String score = formatValue(p.score, 1);
		Lookup.setText(226, Lookup.getText(67));
		Lookup.setText(228, score);
		Lookup.setParam(11, String.valueOf(p.getPercent()));
		GameSettings.wrapText(lines, 5, Lookup.getText(11), width);
		rowEnds[0] = 0;
		rowEnds[1] = lines.size() * lineH;
		if (!isEarly()) {
			if (hasTimeLimit && !timerStopped) {
				GameSettings.wrapText(lines, 5, new StringBuffer().append(Lookup.getText(207)).append(' ')
						.append(formatTime(timeLeft)).toString(), width);
				rowEnds[2] = timeTier();
				rowEnds[3] = lines.size() * lineH;
			}
			Lookup.setParam(10, String.valueOf(getState().bestCombo));
			GameSettings.wrapText(lines, 5,
					new StringBuffer().append(Lookup.getText(204)).append(' ').append(Lookup.getText(10)).toString(),
					width);
			rowEnds[4] = speedTier();
			rowEnds[5] = lines.size() * lineH;
			if (getState().finished) {
				final int span = getState().extra * 128;
				GameSettings.wrapText(lines, 5, new StringBuffer().append(Lookup.getText(205)).append(' ')
						.append(formatValue(span, 2)).toString(), width);
				rowEnds[6] = spanTier();
				rowEnds[7] = lines.size() * lineH;
			}
			if (maxIndex() > 0) {
				Lookup.setParamPair(4, String.valueOf(this.kills), String.valueOf(maxIndex()));
				GameSettings.wrapText(lines, 5,
						new StringBuffer().append(Lookup.getText(206)).append(' ').append(Lookup.getText(4)).toString(),
						width);
				rowEnds[8] = weightTier();
				rowEnds[9] = lines.size() * lineH;
			}
		}
	}

	/**
	 * Draws the rows bottom-aligned just above panelBottomTarget, with headers 226 and 228
	 * right-aligned above them (the score line jitters). For each block with a tier above 0, medal
	 * sprite tier − 1 is drawn beside its last line.
	 */
	private final void drawTrackInfo(final Graphics g, final int screen) {
		final Vector lines = this.infoLines;
		final int[] rowEnds = this.infoRowEnds;
		final int count = lines.size();
		final int iconH = GraphicsUtil.getSpriteHeight(5);
		final int lineH = Math.max(GameSettings.getLineHeight(5, screen), iconH + 1);
		final int top = panelBottomTarget - count * lineH - (lineH >> 1);
		final int left = iconH >> 2;
		final int right = GraphicsUtil.getWidth() - left;
		final int iconOffset = lineH - iconH >> 1;
		final int jitterX = GraphicsUtil.random(-3, 1);
		final int jitterY = GraphicsUtil.random(-1, 1);
		final int menuTop = GameSettings.getTop();
		final int headerY = Math.max(menuTop + lineH, menuTop + top >> 2);
		GraphicsUtil.drawString(g, 5, Lookup.getText(226), right, headerY, 10);
		GraphicsUtil.drawString(g, 5, Lookup.getText(228), right + jitterX, headerY + lineH + jitterY, 10);
		int y = 0;
		for (int i = 0; i < count; ++i) {
			GraphicsUtil.drawString(g, 5, (String) lines.elementAt(i), left, top + y, 20);
			y += lineH;
		}
		final int iconX = right - (GraphicsUtil.getSpriteWidth(5) >> 1);
		int offset = 0;
		for (int i = 0; i < 5; ++i) {
			final int medal;
			if ((medal = rowEnds[0 + offset] - 1) >= 0) {
				GraphicsUtil.drawSprite(g, 5, iconX + GraphicsUtil.random(-2, 0),
						rowEnds[1 + offset] + top - lineH + iconOffset, medal);
			}
			offset += 2;
		}
	}

	/**
	 * Waving title. Each character of text 53 switches between fonts 2 and 4 every 2 time steps,
	 * offset by 3 per character, bobs on a cosine of amplitude h/16, and drifts sideways a quarter
	 * as much.
	 */
	private static void drawTitle(final Graphics g) {
		final int time = GraphicsUtil.getTime();
		final int cx = GraphicsUtil.getWidth() >> 1;
		final String text = Lookup.getText(53);
		final int len = text.length();
		for (int i = 0; i < len; ++i) {
			final int font = (time + i * 3) % 4 < 2 ? 2 : 4;
			final int phase = (time + i * 2 << 10) / 10 >> 2;
			final int wave = GraphicsUtil.cos(phase);
			final int amp = GraphicsUtil.getHeight() >> 4;
			final int y = (amp * wave >> 10) + (GraphicsUtil.getHeight() >> 1);
			final int x = cx - (GraphicsUtil.stringWidth(text, font) >> 1) + i * GraphicsUtil.charWidth('A', font)
					+ (amp * wave >> 12);
			GraphicsUtil.drawString(g, font, text.substring(i, i + 1), x, y, 3);
		}
	}

	/**
	 * Width that drawMedal uses for this category, or 0 when there is no medal.
	 */
	private int bonusWidth(final int level, final int labelId, final int category) {
		if (medalFor(level, category) > 0) {
			return 3 * GraphicsUtil.getSpriteWidth(5) + GraphicsUtil.stringWidth(Lookup.getText(labelId), 5);
		}
		return 0;
	}

	/**
	 * Sets the scroller to the level's medal row, placed midway between the bottom of the map band
	 * and the usable height.
	 */
	public final void layoutBonus(final int level) {
		showScrollTotal(bonusWidth(level, 204, 0) + bonusWidth(level, 206, 2) + bonusWidth(level, 205, 1)
				+ bonusWidth(level, 207, 3), GraphicsUtil.getUsableHeight() + layout[42] >> 1);
	}

	/**
	 * Reads a level's medal for category 0..3 from three flag groups, checking the best first:
	 * group 27 + 2c gives 1, 19 + 2c gives 2, 11 + 2c gives 3, and none gives 0. Category 1 uses
	 * groups 29, 21 and 13.
	 */
	public static int medalFor(final int level, final int category) {
		final int offset = 2 * category;
		if (GameSettings.getFlag(27 + offset, level)) {
			return 1;
		}
		if (GameSettings.getFlag(19 + offset, level)) {
			return 2;
		}
		if (GameSettings.getFlag(11 + offset, level)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Formats by type: 0 a duration of value × 60 (text 249 if negative), 1 a plain number, 2
	 * fixed point with 10 fraction bits shown to two decimals, 3 a tier name. For type 2, 1536
	 * gives 1 and 50, and 1100 gives 1 and 07.
	 */
	public static String formatValue(final int value, final int type) {
		String text = null;
		switch (type) {
			case 0:
				if (value < 0) {
					text = Lookup.getText(249);
					break;
				}
				text = Lookup.formatDuration(value * 60);
				break;
			case 1:
				text = String.valueOf(value);
				break;
			case 2: {
				final int fraction = (value & 1023) * 100 >> 10;
				final String s = fraction < 10
						? new StringBuffer().append("0").append(String.valueOf(fraction)).toString()
						: String.valueOf(fraction);
				Lookup.setParamPair(15, String.valueOf(value >> 10), s);
				text = Lookup.getText(15);
				break;
			}
			case 3:
				switch (value) {
					case 1:
						text = Lookup.getText(71);
						return text;
					case 2:
						text = Lookup.getText(70);
						return text;
					case 3:
						text = Lookup.getText(69);
						return text;
					default:
						return text;
				}
			default:
				break;
		}
		return text;
	}

	/**
	 * Picks a tree row whose parent is level and that getCommandState(7, row) allows. Kind 1
	 * becomes the alternate; kinds 0, 2 or negative become the primary; a later row replaces an
	 * earlier one. Player state 2 prefers the alternate; otherwise the primary, then the
	 * alternate, then levelIndex.
	 */
	private final int findDefault(final int level) {
		int primary = -1;
		int alternate = -1;
		final int count = Lookup.count(325);
		for (int i = 0; i < count; ++i) {
			if (Lookup.get(325, i, 3) == level && getCommandState(7, i) > 0) {
				final int kind;
				if ((kind = Lookup.get(325, i, 4)) != 0 && kind != 2 && kind >= 0) {
					if (kind == 1 || kind < 0) {
						alternate = i;
					}
				} else {
					primary = i;
				}
			}
		}
		if (getState().state == 2 && alternate >= 0) {
			return alternate;
		}
		if (primary >= 0) {
			return primary;
		}
		if (alternate >= 0) {
			return alternate;
		}
		return levelIndex;
	}

	public final boolean isPlaying() {
		return !inMenu;
	}

	/**
	 * Adds one map item per level row, labelled with column 0, of type 36, with the level index as
	 * its value.
	 */
	private static void addLevelItems() {
		final int count = Lookup.count(323);
		for (int i = 0; i < count; ++i) {
			GameSettings.addItem(5, Lookup.get(323, i, 0), 36, i, 0);
		}
	}

	public final void resetSelection() {
		selectedSlot = 0;
		GameSettings.setValue(44, 0);
		GameSettings.save();
	}

	/**
	 * Leaves the start prompt and begins play. Debug flags 5 and 4 end the run at once with
	 * outcome 2 or 1.
	 */
	private final void startPlay() {
		inMenu = false;
		cancelTimer(223);
		onStart();
		if (GraphicsUtil.isDebugFlag(5)) {
			endRun(getState(), 2, false);
			return;
		}
		if (GraphicsUtil.isDebugFlag(4)) {
			endRun(getState(), 1, false);
		}
	}

	private static boolean isNoticeShown(final int bit) {
		return GameSettings.getFlag(50, bit);
	}

	private static void markNoticeShown(final int bit) {
		GameSettings.setFlag(50, bit, true);
		GameSettings.save();
	}

	/**
	 * The first result screen ever is preceded by dialog 80, which is then recorded in flag 50 bit
	 * 2.
	 */
	private void showResultScreen(final int screen) {
		if (!isNoticeShown(2)) {
			GameSettings.showDialog(Lookup.getText(219), Lookup.getText(80), 0, -1, screen);
			markNoticeShown(2);
			return;
		}
		GameSettings.showScreen(screen, false);
	}

	/**
	 * Shows the outcome for the player's state: 0 a failure text, 1 and 2 the result screen, 3 the
	 * tutorial text from table 175 for the awaited action, and 4 the time-out text.
	 */
	private final void showResult() {
		final int result = evaluateResult();
		GameSettings.save();
		switch (result) {
			case 0:
				Lookup.setText(251, Lookup.getText(106));
				GameSettings.showScreen(10, true);
				return;
			case 1:
			case 2:
				showResultScreen(9);
				return;
			case 3:
				Lookup.setText(251, Lookup.getText(Lookup.get(175, pendingAction, 0)));
				GameSettings.showScreen(10, false);
				break;
			case 4:
				Lookup.setText(251, Lookup.getText(107));
				GameSettings.showScreen(10, true);
				return;
			default:
				break;
		}
	}

	/**
	 * Tier from thresholds; sign 1 means higher is better and −1 means lower is better. Returns 0
	 * below third, then 3, then 2, and 1 at or past first; early levels always get 0. With sign 1
	 * and thresholds 10, 20, 30, a value of 25 gives 2. With sign −1 and thresholds 100, 80, 60, a
	 * value of 70 also gives 2.
	 */
	private int tierFor(final int value, final int third, final int second, final int first, final int sign) {
		if (isEarly()) {
			return 0;
		}
		if (value * sign < third * sign) {
			return 0;
		}
		if (value * sign < second * sign) {
			return 3;
		}
		if (value * sign < first * sign) {
			return 2;
		}
		return 1;
	}

	public final int speedTier() {
		final int third = Lookup.get(323, levelIndex, 13);
		final int second = Lookup.get(323, levelIndex, 12);
		final int first = Lookup.get(323, levelIndex, 11);
		return tierFor(getState().bestCombo, third, second, first, 1);
	}

	/**
	 * Lower extra ranks higher, hence sign −1.
	 */
	public final int spanTier() {
		final int third = Lookup.get(323, levelIndex, 16);
		final int second = Lookup.get(323, levelIndex, 15);
		final int first = Lookup.get(323, levelIndex, 14);
		return tierFor(getState().extra, third, second, first, -1);
	}

	public final int weightTier() {
		final int third = Lookup.get(323, levelIndex, 19);
		final int second = Lookup.get(323, levelIndex, 18);
		final int first = Lookup.get(323, levelIndex, 17);
		return tierFor(kills, third, second, first, 1);
	}

	/**
	 * The thresholds are stored in thousands to match timeLeft.
	 */
	public final int timeTier() {
		final int third = Lookup.get(323, levelIndex, 22);
		final int second = Lookup.get(323, levelIndex, 21);
		final int first = Lookup.get(323, levelIndex, 20);
		return tierFor(timeLeft, third * 1000, second * 1000, first * 1000, 1);
	}

	/**
	 * On a win with the timer running, submits the score (except on early levels) and awards each
	 * applicable medal. It also sets completion flag 35 or 37, which isLevelAvailable reads for
	 * child levels, and checks achievements. The result menu's focus depends on winning, and the
	 * player's state is returned as the outcome.
	 */
	private final int evaluateResult() {
		final PlayerStats p = getState();
		if (p.hasWon()) {
			if (!timerStopped) {
				hintPending = false;
				if (!isEarly()) {
					hintPending = GameSettings.submitScore(levelIndex, p.score, null, 1);
				}
				awardMedal(levelIndex, speedTier(), 0);
				if (p.finished) {
					awardMedal(levelIndex, spanTier(), 1);
				}
				if (maxIndex() > 0) {
					awardMedal(levelIndex, weightTier(), 2);
				}
				if (hasTimeLimit) {
					awardMedal(levelIndex, timeTier(), 3);
				}
				switch (p.state) {
					case 1:
						GameSettings.setFlag(35, levelIndex, true);
						break;
					case 2:
						GameSettings.setFlag(37, levelIndex, true);
						break;
					default:
						break;
				}
				onLevelComplete();
			}
			GameSettings.selectItem(6, GameSettings.indexOfId(6, 212));
		} else {
			GameSettings.selectItem(6, GameSettings.indexOfId(6, 211));
		}
		return p.state;
	}

	/**
	 * Only ever improves a medal; a lower tier number is better. Tier 1 clears the two lesser
	 * flags, tier 2 clears the tier 3 flag, and tier 3 sets only its own flag. medalFor reads the
	 * best flag first.
	 */
	private final void awardMedal(final int level, final int medal, final int category) {
		final int current = medalFor(level, category);
		final int offset = 2 * category;
		if (medal != 0 && (medal < current || current == 0)) {
			switch (medal) {
				case 1:
					GameSettings.setFlag(11 + offset, level, false);
					GameSettings.setFlag(19 + offset, level, false);
					GameSettings.setFlag(27 + offset, level, true);
					break;
				case 2:
					GameSettings.setFlag(11 + offset, level, false);
					GameSettings.setFlag(19 + offset, level, true);
					return;
				case 3:
					GameSettings.setFlag(11 + offset, level, true);
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Builds a variable array sized by table 177 column 4 for the type, with slots 6 and 7 set to
	 * -1.
	 */
	public final int[] createVariables(final int type) {
		final int[] vars = new int[Lookup.get(177, type, 4)];
		clearTimers(vars);
		return vars;
	}

	public static void clearTimers(final int[] vars) {
		vars[7] = -1;
		vars[6] = -1;
	}

	/**
	 * Ends or suspends a run; in mode 0, reason 0 first goes through resolveFailure. A non-forced
	 * failure only opens the respawn window, once. It calls setPower(20) when score is below 20
	 * and looks for the nearest unentered unit within 20000 of the previous position. Otherwise an
	 * effect plays, and unless a hint is pending, the reason's message shows for 20 ticks,
	 * exclusively. showResult is scheduled 30 frames later unless already scheduled, and the state
	 * is set.
	 */
	public final void endRun(final PlayerStats p, int reason, final boolean forced) {
		if (getPhase() == 0 && reason == 0) {
			reason = resolveFailure(reason);
		}
		if (!forced && reason == 0) {
			if (hoverStartFrame == -1) {
				hoverStartFrame = frame;
				if (p.score < 20) {
					p.setPower(20);
				}
				final FixedVec2 position = FixedVec2.obtain();
				getPreviousPosition(position);
				hoverTarget = findNearestTo(position, 20000);
				p.finish();
				FixedVec2.release(position);
			}
			return;
		}
		if (reason != 1 && reason != 2) {
			triggerEffect(6);
		} else {
			triggerEffect(5);
			getState().suppressed = false;
		}
		cancelTimer(145);
		if (pendingMessage == -1) {
			int textId = 128;
			// Reason texts: 0 is 57, 1 is 130, 2 is 131, 3 is 128, 4 is 129, and any other reason
			// is 128.
			switch (reason) {
				case 0:
					textId = 57;
					break;
				case 1:
					textId = 130;
					break;
				case 2:
					textId = 131;
					break;
				case 3:
					textId = 128;
					break;
				case 4:
					textId = 129;
					break;
				default:
					break;
			}
			scheduleTimer(textId, 20, 2);
		}
		if (delayTimer < 0) {
			delayTimer = 30;
		}
		p.setState(reason);
	}

	/**
	 * Grab hints, run in mode 1, or in mode 2 once the dash is spent, while the active unit's
	 * status is 0. vars[23] remembers the target, so a new target restarts the lock tick vars[22].
	 * With a usable target or aim while moving, attackReady is set unless updateAim(vars, -1)
	 * reports -1, and command 45 requests mission 3 while aiming or mission 2 otherwise. Without
	 * either, both missions are cancelled once.
	 */
	public final void updateHints() {
		attackReady = false;
		final PlayerStats p = getState();
		final int[] vars = p.variables;
		if ((getPhase() == 1 || getPhase() == 2 && vars[27] == 0) && getUnitStatus(p.slot) == 0) {
			final int target = vars[16];
			final int aim = vars[10];
			if (vars[23] != target) {
				vars[22] = -1;
				vars[23] = vars[16];
			}
			if ((target >= 0 && !isWarmup() || aim != 0) && isMoving()) {
				if (vars[22] == -1) {
					vars[22] = this.tick;
				}
				boolean blocked = false;
				if (target >= 0 && !isWarmup()) {
					blocked = updateAim(vars, -1) == -1;
				}
				if (!blocked) {
					attackReady = true;
				}
				if ((activeMission == 2 || activeMission == 3) && wasInvalid || activeMission != 2 && activeMission != 3) {
					wasInvalid = false;
					if (aim != 0) {
						onCommand(45, 3);
						return;
					}
					onCommand(45, 2);
				}
				return;
			}
			// In isWarmup, Integer.MAX_VALUE + 20 wraps to a negative number, so that method
			// returns true until a new lock tick is stored.
			vars[22] = Integer.MAX_VALUE;
			if (!wasInvalid) {
				onCommand(46, 3);
				onCommand(46, 2);
				wasInvalid = true;
			}
		}
	}

	/**
	 * Returns false only in modes 1 and 2 while no lock tick is stored (vars[22] is -1) or within
	 * 20 ticks of it. Callers allow jumping to a target only in that window.
	 */
	public final boolean isWarmup() {
		if (getPhase() != 1 && getPhase() != 2) {
			return true;
		}
		final int started = getState().variables[22];
		if (this.tick > started + 20 && started != -1) {
			return true;
		}
		return false;
	}

	public PlayerStats getState() {
		return this.player;
	}

	public final int getPhase() {
		return player.mode;
	}

	public final int getActiveIndex() {
		return player.slot;
	}

	/**
	 * Loads the shake duration, amplitude and an optional effect from table 340. The duration
	 * restarts, while shake and flash can only be switched on here, never off.
	 */
	public final void startShake(final int index, final boolean shake, final boolean flash) {
		fadeTotal = fadeFrames = Lookup.get(340, index, 0);
		fadeStep = Lookup.get(340, index, 1);
		final int effect;
		if ((effect = Lookup.get(340, index, 2)) >= 0) {
			triggerEffect(effect);
		}
		shakeActive |= shake;
		flashActive |= flash;
	}

	/**
	 * Knock-back from source. The player moves by (vx/4, −lift) and turns by up to 32 angle units,
	 * falling off linearly to 0 at distance 98304; at 49152 the turn is −16. Also resets the
	 * on-foot unit's byte [7].
	 */
	public void setTarget(final int unit, final FixedVec2 source, final int lift, final int shakeIndex) {
		resetCurrentPlayer();
		final FixedVec2 push = FixedVec2.obtain();
		final FixedVec2 velocity = FixedVec2.obtain();
		final FixedVec2 offset = FixedVec2.obtain();
		getVelocity(velocity);
		push.setXY(velocity.posX * 256 >> 10, -lift);
		final FixedVec2 rotation = FixedVec2.obtain();
		final FixedVec2 position = FixedVec2.obtain();
		getPlayerPos(position);
		offset.copyFrom(source);
		offset.subtract(position);
		final int falloff = GraphicsUtil.clamp((int) ((98304L - offset.length() << 10) / 98304L), 0, 1024);
		final int spin = -(falloff * 32 >> 10);
		velocity.copyFrom(push);
		velocity.add(position);
		rotation.setAngle(spin);
		final FixedVec2 orientation = FixedVec2.obtain();
		getOrientation(orientation);
		rotation.rotateOther(orientation);
		FixedVec2.release(orientation);
		setPositionAndOrientation(velocity, rotation);
		FixedVec2.release(position);
		FixedVec2.release(rotation);
		FixedVec2.release(offset);
		FixedVec2.release(velocity);
		FixedVec2.release(push);
		if (shakeIndex >= 0) {
			startShake(shakeIndex, true, false);
		}
	}

	public final void resetCurrentPlayer() {
		resetPlayer(currentIndex);
	}

	public final void resetPlayer(final int unit) {
		this.unitState[unit][7] = 48;
	}

	private byte[] getPlayerState() {
		return this.unitState[getActiveIndex()];
	}

	public final void getPlayerPos(final FixedVec2 vec) {
		getUnitPosition(getActiveIndex(), vec);
	}

	public final void getPlayerPoint(final int point, final FixedVec2 vec) {
		getUnitPoint(getActiveIndex(), point, vec);
	}

	/**
	 * Plays an effect's sound (table 36 column 0) and feedback (column 1). Effects whose column 2
	 * is not 1 are dropped within 10 frames of the last played effect, and any effect that plays
	 * restarts that window.
	 */
	public final void triggerEffect(final int effect) {
		final int priority;
		if ((priority = Lookup.get(36, effect, 2)) != 1 && lastEventFrame >= 0 && frame - lastEventFrame < 10) {
			return;
		}
		lastEventFrame = frame;
		final int sound = Lookup.get(36, effect, 0);
		final int feedback = Lookup.get(36, effect, 1);
		if (sound >= 0) {
			GameSettings.playSound(sound);
		}
		if (feedback != 0) {
			Lookup.triggerFeedback(35, feedback);
		}
	}

	/**
	 * Forces above 2500 shake the screen and set vars[12] and vars[11] back; in walking mode this
	 * leaves 10 ticks of jump cooldown. Forces above 3000 also flash red. Returns whether the
	 * force exceeded 2500.
	 */
	public final boolean checkScoreBonus(final int force) {
		boolean high = false;
		if (force > 2500) {
			high = true;
			final int[] vars = getState().variables;
			vars[12] = this.tick - 10;
			vars[11] = this.tick - 90;
		}
		final boolean shake = force > 2500;
		final boolean flash = force > 3000;
		if (shake || flash) {
			startShake(0, shake, flash);
		}
		return high;
	}

	/**
	 * Returns whether orientation x is negative, meaning flipped.
	 */
	public final boolean isFlipped() {
		boolean flipped = false;
		final FixedVec2 orientation = FixedVec2.obtain();
		getOrientation(orientation);
		if (orientation.posX < 0) {
			flipped = true;
		}
		FixedVec2.release(orientation);
		return flipped;
	}

	/**
	 * Breaks the unit when the force reaches its type's side limit (table 177 column 11) or front
	 * limit (column 10); a negative limit turns that check off. Forces above 2500 shake the
	 * screen, with the red flash only when broken, and breaking sets power to 100.
	 */
	public final boolean checkImpact(final int force, final int type, final boolean checkSide,
			final boolean checkFront) {
		boolean broken = false;
		final int sideLimit;
		if (checkSide && (sideLimit = Lookup.get(177, type, 11)) >= 0 && force >= sideLimit) {
			broken = true;
		}
		final int frontLimit;
		if (checkFront && (frontLimit = Lookup.get(177, type, 10)) >= 0 && force >= frontLimit) {
			broken = true;
		}
		final boolean hard;
		if (hard = force > 2500) {
			startShake(0, hard, broken);
		}
		if (broken) {
			getState().setPower(100);
		}
		return broken;
	}

	private static final void drawDebugLabel(final Graphics g) {
		if (GraphicsUtil.isDebugFlag(2)) {
			g.setColor(0);
			g.fillRect(0, 0, GraphicsUtil.stringWidth("Game-Designer", 0) + 2, GraphicsUtil.getFontHeight(0));
			g.setColor(-1);
			g.drawString("Game-Designer", 1, 0, 0);
		}
	}

	/**
	 * Type 2 jitters params[0] by GraphicsUtil.random(-2, 2) and params[1] by random(-1, 1) on
	 * every call, since time % 1 is always 0, and returns true. Other types return false.
	 */
	public final boolean updateSlide(final int[] params, final int type) {
		if (type == 2) {
			if (GraphicsUtil.getTime() % 1 == 0) {
				params[0] += GraphicsUtil.random(-2, 2);
				params[1] += GraphicsUtil.random(-1, 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the level tree on the map, with coordinates in fixed point with 10 fraction bits. The
	 * camera centres the level's node one font line low. Dotted lines run from each parent's side
	 * to its child: column 4 is 0 for left, 1 for right, and otherwise the side toward the child.
	 * Each node is coloured by its state, and the selected one gets blinking arrows toward
	 * existing left, right, parent and child links, plus its wrapped caption above.
	 */
	private void drawTrack(final Graphics g, final int level) {
		final int row;
		if ((row = Lookup.findRow(325, 0, level)) >= 0 && Lookup.findRow(326, 0, row) >= 0) {
			if (this.cameraPos == null) {
				this.cameraPos = new FixedVec2();
				this.cameraTarget = new FixedVec2();
				this.captionLines = new Vector();
			}
			loadTrackPos(row, this.cameraTarget);
			if (mapCameraReset) {
				mapCameraReset = false;
			}
			this.cameraPos.copyFrom(this.cameraTarget);
			final int cx = -(this.cameraPos.posX - (GraphicsUtil.getWidth() << 10 >> 1));
			final int cy = -(this.cameraPos.posY - (GraphicsUtil.getHeight() << 10 >> 1)
					- (GraphicsUtil.getFontHeight(7) << 10));
			final int halfW = GraphicsUtil.getSpriteWidth(3) << 10 >> 1;
			final int halfH = GraphicsUtil.getSpriteHeight(3) << 10 >> 1;
			final int dotSpacing = GraphicsUtil.getSpriteWidth(4) << 10;
			final int trackCount = Lookup.count(325);
			final FixedVec2 pos = FixedVec2.obtain();
			final FixedVec2 prev = FixedVec2.obtain();
			final FixedVec2 selected = FixedVec2.obtain();
			// dotted lines from each node to its parent
			for (int i = 0; i < trackCount; ++i) {
				final int parentLevel = Lookup.get(325, i, 3);
				final int parentRow = Lookup.findRow(325, 0, parentLevel);
				if (parentLevel >= 0) {
					loadTrackPos(i, pos);
					loadTrackPos(parentRow, prev);
					pos.addXY(cx, cy);
					prev.addXY(cx, cy);
					final int side;
					if ((side = Lookup.get(325, i, 4)) == 0) {
						prev.posX -= halfW;
					} else if (side == 1) {
						prev.posX += halfW;
					} else {
						prev.posX += pos.posX < prev.posX ? -halfW : halfW;
					}
					pos.posY += halfH;
					// Dots are spaced two sprite widths apart. dir is set to dotSpacing × 2048 and
					// shifted down by 10, which leaves it 2·dotSpacing long.
					final int steps = FixedVec2.distance(prev, pos) / (2 * dotSpacing);
					final FixedVec2 dir = FixedVec2.obtain();
					dir.setDifference(prev, pos);
					dir.setLength(dotSpacing * 2048);
					dir.posX >>= 10;
					dir.posY >>= 10;
					for (int dot = 0; dot <= steps; ++dot) {
						prev.subtractXY(dir.posX, dir.posY);
						GraphicsUtil.drawSprite(g, 4, prev.posX >> 10, prev.posY >> 10, 0);
					}
					FixedVec2.release(dir);
				}
			}
			for (int i = 0; i < trackCount; ++i) {
				final int nodeLevel = Lookup.get(325, i, 0);
				final int dotColor = colorFor(nodeLevel);
				loadTrackPos(i, pos);
				pos.addXY(cx, cy);
				GraphicsUtil.drawSprite(g, 3, pos.posX >> 10, pos.posY >> 10, dotColor);
				if (nodeLevel == level) {
					selected.copyFrom(pos);
					final boolean visible = (GraphicsUtil.getTime() & 2) == 0;
					final int arrowOffX = GraphicsUtil.getSpriteWidth(2) << 10 >> 1;
					final int arrowOffY = GraphicsUtil.getSpriteHeight(1) << 10;
					if (Lookup.get(325, i, 1) >= 0) {
						final int ax = pos.posX - halfW - arrowOffX;
						final int ay = pos.posY;
						if (visible) {
							GraphicsUtil.drawSprite(g, 2, ax >> 10, ay >> 10, 0);
						}
					}
					if (Lookup.get(325, i, 2) >= 0) {
						final int ax = pos.posX + halfW + arrowOffX;
						final int ay = pos.posY;
						if (visible) {
							GraphicsUtil.drawSprite(g, 2, ax >> 10, ay >> 10, 1);
						}
					}
					if (Lookup.get(325, i, 3) >= 0) {
						final int ax = pos.posX;
						final int ay = pos.posY + halfH;
						if (visible) {
							GraphicsUtil.drawSprite(g, 1, ax >> 10, ay >> 10, 1);
						}
					}
					if (Lookup.findRow(325, 3, nodeLevel) >= 0) {
						final int ax = pos.posX;
						final int ay = pos.posY - halfH - arrowOffY;
						if (visible) {
							GraphicsUtil.drawSprite(g, 1, ax >> 10, ay >> 10, 0);
						}
					}
				}
			}
			final String caption;
			// The caption is rewrapped only when getText returns a different String object;
			// onSizeChanged clears lastCaption to force it.
			if ((caption = Lookup.getText(Lookup.get(323, level, 0))) != this.lastCaption) {
				this.captionLines.removeAllElements();
				GameSettings.wrapText(this.captionLines, 7, caption, GameSettings.getMenuWidth());
				this.lastCaption = caption;
			}
			final int lineCount = this.captionLines.size();
			final int spacing = GraphicsUtil.getFontHeight(7);
			int captionY = (selected.posY >> 10) + this.layout[40] - (lineCount - 1) * spacing;
			for (int l = 0; l < lineCount; ++l) {
				GraphicsUtil.drawString(g, 7, (String) this.captionLines.elementAt(l), selected.posX >> 10, captionY, 17);
				captionY += spacing;
			}
			final int ex = (this.cameraPos.posX - this.cameraTarget.posX) * 128 >> 10;
			final int ey = (this.cameraPos.posY - this.cameraTarget.posY) * 128 >> 10;
			this.cameraPos.subtractXY(ex, ey);
			FixedVec2.release(selected);
			FixedVec2.release(prev);
			FixedVec2.release(pos);
		}
	}

	/**
	 * Node colour frame: 2 never started, 3 marked by flag 48, 0 available, 1 locked.
	 */
	private int colorFor(final int level) {
		if (isPendingStart(level)) {
			return 2;
		}
		if (isPendingStop(level)) {
			return 3;
		}
		if (isLevelAvailable(level)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Loads a tree row's map position from table 326 as fixed point. Returns false and leaves out
	 * unchanged when the row has no position.
	 */
	private static boolean loadTrackPos(final int trackRow, final FixedVec2 out) {
		final int posIdx;
		if ((posIdx = Lookup.findRow(326, 0, trackRow)) >= 0) {
			out.setFromTable(326, posIdx, 1);
			out.scale(1024);
			out.posX <<= 10;
			out.posY <<= 10;
			return true;
		}
		return false;
	}

	/**
	 * Stops counting once achievement 8 is unlocked; moving right resets the distance.
	 */
	private void checkFallDistance() {
		if (isAchievementUnlocked(8)) {
			return;
		}
		if (getPhase() == 2 || getPhase() == 1) {
			final FixedVec2 velocity = FixedVec2.obtain();
			getVelocity(velocity);
			if (velocity.posX > 0) {
				this.fallDistance = 0;
			} else {
				final FixedVec2 current = FixedVec2.obtain();
				final FixedVec2 previous = FixedVec2.obtain();
				getCurrentPosition(current);
				getPreviousPosition(previous);
				this.fallDistance += FixedVec2.distance(current, previous);
				FixedVec2.release(previous);
				FixedVec2.release(current);
				if (this.fallDistance > 2000000) {
					unlock(8);
				}
			}
			FixedVec2.release(velocity);
		}
	}

	/**
	 * Unlocks 11 when every level holds flag 35 or flag 37.
	 */
	private void checkAllCleared() {
		final int count = Lookup.count(323);
		boolean cleared = true;
		for (int i = 0; i < count; ++i) {
			if (!GameSettings.getFlag(35, i) && !GameSettings.getFlag(37, i)) {
				cleared = false;
				break;
			}
		}
		if (cleared) {
			unlock(11);
		}
	}

	/**
	 * Unlocks 12 when every enabled level from index 4 upward holds flag 29, the best category-1
	 * medal in medalFor.
	 */
	private void checkAllSelected() {
		final int count = Lookup.count(323);
		boolean selected = true;
		for (int i = 0; i < count; ++i) {
			if (isLevelEnabled(i) && i >= 4 && !GameSettings.getFlag(29, i)) {
				selected = false;
				break;
			}
		}
		if (selected) {
			unlock(12);
		}
	}

	/**
	 * Unlocks 0 to 2 for winning the levels named by texts 162, 166 and 168, and 3 for winning the
	 * level named 164 with state 1. It then saves score and time and checks the all-levels
	 * achievements.
	 */
	private void onLevelComplete() {
		if (getState().hasWon()) {
			if (Lookup.get(323, levelIndex, 0) == 162) {
				unlock(0);
			}
			if (Lookup.get(323, levelIndex, 0) == 166) {
				unlock(1);
			}
			if (Lookup.get(323, levelIndex, 0) == 168) {
				unlock(2);
			}
			if (getState().state == 1 && Lookup.get(323, levelIndex, 0) == 164) {
				unlock(3);
			}
			getState().saveScore();
			getState().addTime();
			checkAllCleared();
			checkAllSelected();
		}
	}

	/**
	 * Does nothing while the timer is stopped or when already unlocked. Otherwise shows the name
	 * for 40 ticks, queues the id for command 13 and stores it in flag group 44.
	 */
	public final void unlock(final int achievement) {
		if (!timerStopped && !isAchievementUnlocked(achievement)) {
			final int textId = Lookup.get(324, achievement, 0);
			scheduleTimer(textId, 40, 0);
			Lookup.setParam(6, Lookup.getText(textId));
			unlockMask |= 1 << achievement;
			GameSettings.setFlag(44, achievement, true);
		}
	}

	/**
	 * Debug flags -1 and 1 unlock everything; otherwise flag group 44 decides.
	 */
	public static boolean isAchievementUnlocked(final int achievement) {
		if (!GraphicsUtil.isDebugFlag(-1) && !GraphicsUtil.isDebugFlag(1)) {
			if (GraphicsUtil.isDebugFlag(-1) && (achievement & 1) == 0) {
				return true;
			}
			return GameSettings.getFlag(44, achievement);
		}
		return true;
	}

	/**
	 * Types 2 to 5 need achievements 3, 2, 1 and 0 respectively; other types are always open.
	 */
	public final boolean isSlotUnlocked(final int type) {
		switch (type) {
			case 2:
				return isAchievementUnlocked(3);
			case 3:
				return isAchievementUnlocked(2);
			case 4:
				return isAchievementUnlocked(1);
			case 5:
				return isAchievementUnlocked(0);
			default:
				return true;
		}
	}

	/**
	 * Hands out pending achievements lowest first, clearing each bit as it goes: a mask of 0b1010
	 * yields 1, then 3, then -1.
	 */
	public final int pollPending() {
		final int count = Lookup.count(324);
		for (int i = 0; i < count; ++i) {
			final int mask = 1 << i;
			if ((unlockMask & mask) > 0) {
				unlockMask &= ~mask;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets bit i when slot type i (a row of table 177) is unlocked.
	 */
	public final int computeUnlockMask() {
		final int count = Lookup.count(177);
		int mask = 0;
		for (int i = 0; i < count; ++i) {
			if (isSlotUnlocked(i)) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	/**
	 * Counts the rows of table whose slot type, looked up in table 182 through column 0, is
	 * unlocked.
	 */
	public final int slotCount(final int table) {
		int total = 0;
		for (int i = 0; i < Lookup.count(table); ++i) {
			if (isSlotUnlocked(Lookup.get(182, Lookup.get(table, i, 0), 0))) {
				++total;
			}
		}
		return total;
	}

	/**
	 * Available but never started; flag 46 is set by resetLevelFlags.
	 */
	public final boolean isPendingStart(final int level) {
		final boolean started = GameSettings.getFlag(46, level);
		final boolean available = isLevelAvailable(level);
		if (available && !started) {
			return true;
		}
		return false;
	}

	public static void setStatsBit(final int level) {
		GameSettings.setFlag(48, level, true);
	}

	/**
	 * Available and marked in flag group 48, which applyLevelMask sets and resetLevelFlags clears
	 * for the level being played.
	 */
	public final boolean isPendingStop(final int level) {
		final boolean stopped = GameSettings.getFlag(48, level);
		final boolean available = isLevelAvailable(level);
		if (available && stopped) {
			return true;
		}
		return false;
	}

	/**
	 * A level is available when it has a tree row and its parent link is met: mode 0 needs flag
	 * 35, mode 1 flag 37, mode 2 either one, and other modes have no check. Every achievement in
	 * the requires bit mask must also be unlocked; requires 5 means achievements 0 and 2. Debug
	 * flag 1 makes every level available.
	 */
	public final boolean isLevelAvailable(final int level) {
		if (GraphicsUtil.isDebugFlag(1)) {
			return true;
		}
		final int row = Lookup.findRow(325, 0, level);
		boolean active = false;
		if (row >= 0) {
			active = true;
			final int parent = Lookup.get(325, row, 3);
			final int mode = Lookup.get(325, row, 4);
			final int requires = Lookup.get(325, row, 5);
			if (parent >= 0) {
				switch (mode) {
					case 0:
						active = GameSettings.getFlag(35, parent);
						break;
					case 1:
						active = GameSettings.getFlag(37, parent);
						break;
					case 2:
						active = GameSettings.getFlag(37, parent) | GameSettings.getFlag(35, parent);
						break;
					default:
						break;
				}
			}
			if (requires > 0) {
				final int count = Lookup.count(324);
				for (int n = 0; n < count && active; ++n) {
					if ((requires & 1 << n) != 0) {
						active &= isAchievementUnlocked(n);
					}
				}
			}
		}
		return active;
	}

	public abstract int getLevelMask(int level);

	/**
	 * Marks each level whose getLevelMask shares a bit with bits.
	 */
	private void applyLevelMask(final int bits) {
		final int count = Lookup.count(323);
		for (int i = 0; i < count; ++i) {
			if ((getLevelMask(i) & bits) > 0) {
				setStatsBit(i);
			}
		}
	}

	private static int getParentLevel(final int level) {
		return Lookup.lookup(325, 0, level, 3);
	}

	private static int getLinkType(final int level) {
		return Lookup.lookup(325, 0, level, 4);
	}

	/**
	 * Restarts the map wipe. For a locked level with a parent, the scroller shows text 7 (link
	 * mode 0) or text 8, filled with the parent's name. For an available level it shows the medal
	 * row.
	 */
	private final void startTrackSwitch() {
		flashTimer = 100;
		if (!isLevelAvailable(selectedSlot)) {
			final int parent = getParentLevel(selectedSlot);
			final int linkType = getLinkType(selectedSlot);
			if (parent != -1 && linkType != -1) {
				final int textId = linkType == 0 ? 7 : 8;
				Lookup.setParam(textId, Lookup.getText(Lookup.get(323, parent, 0)));
				showTag(textId, GraphicsUtil.getUsableHeight() + layout[42] >> 1);
			}
			return;
		}
		layoutBonus(selectedSlot);
	}

	/**
	 * Starts scrolling text textId at y from the left stop 2; scrollRange is how much wider the
	 * text is than the menu.
	 */
	private void showTag(final int textId, final int y) {
		this.scrollKind = textId;
		scrollRange = GraphicsUtil.stringWidth(Lookup.getText(this.scrollKind), 5) - GameSettings.getMenuWidth();
		scrollPos = 2;
		scrollY = y;
		scrollSpeed = 4;
		scrollPause = 6;
	}

	private void showScrollTotal(final int width, final int y) {
		scrollKind = -2;
		scrollRange = width - GameSettings.getMenuWidth();
		scrollPos = 2;
		scrollY = y;
		scrollSpeed = 4;
		scrollPause = 6;
	}

	/**
	 * Finds the unit nearest to point within range. It scans every unit but the last, and only
	 * units not yet entered or of type 5. The y offset counts double, which squashes the search
	 * area vertically. Returns -1 when no unit qualifies.
	 */
	public final int findNearestTo(final FixedVec2 point, final int range) {
		final FixedVec2 pos = FixedVec2.obtain();
		final long maxDistance = range * range;
		long best = Long.MAX_VALUE;
		int found = -1;
		final int count = unitCount() - 1;
		for (int i = 0; i < count; ++i) {
			pos.copyFrom(unitPositions[i]);
			final boolean visited = unitState[i][4] != 0;
			final byte type = unitState[i][0];
			if (!visited || type == 5) {
				final long dx = pos.posX - point.posX;
				final long dy = 2 * (pos.posY - point.posY);
				final long dist;
				if ((dist = dx * dx + dy * dy >> 10) <= maxDistance && dist < best) {
					found = i;
					best = dist;
				}
			}
		}
		FixedVec2.release(pos);
		return found;
	}

	/**
	 * In the idle menu after 7 menu ticks, returns true when stat 0 is positive. Outside that
	 * case, gameOver decides.
	 */
	public final boolean isScreenIdle() {
		if (GameSettings.getMenuState() == 0 && GameSettings.getMenuTick() > 7) {
			if (GameSettings.getStat(0) > 0) {
				return true;
			}
			return false;
		}
		return gameOver;
	}

	/**
	 * Levels 0 to 3 are early: they get no score submission, no medals and only the first result
	 * row.
	 */
	public final boolean isEarly() {
		if (levelIndex < 4) {
			return true;
		}
		return false;
	}

	public abstract int getValue(int key);
}
