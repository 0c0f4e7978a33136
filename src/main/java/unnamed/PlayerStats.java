/*
 * Tracks one player's combo and score during play. registerEvent adds table-driven gains into a
 * pending pool, raises the multiplier and records the event tick. Each commit runs updateState,
 * which banks the pool into max (times the multiplier) once a mode-dependent number of ticks pass
 * without a new event. It then sends the pending flags to the screen. Score, percent and persisted
 * totals are kept separately and can unlock rewards through GameSettings thresholds.
 */
package unnamed;

public final class PlayerStats {

    private GameScreen screen;
    public int[] variables;
    public int mode;
    public int slot;
    private int pendingFlags;
    public int input;
    public int current;
    public int max;
    public int target;
    private int accumulated;
    private int count;
    public boolean enabled;
    public int bestCombo;
    private int lastTick;
    public int scale;
    public boolean suppressed;
    private int[] counts;
    public int[] keyHistory;
    public int[] timeHistory;
    public int historyIndex;
    public int extra;
    private int hitCount;
    public int score;
    public boolean locked;
    public int state;
    private int commits;
    private int streak;
    public boolean finished;
    private int step;
    private int rate;
    private boolean skipNext = false;

    /**
     * State -1 is the only value isPaused treats as not paused; init must run before any event
     * because it allocates counts and the history arrays.
     */
    public PlayerStats(GameScreen screen) {
        this.screen = screen;
        state = -1;
        init();
        score = 0;
        streak = 0;
        skipNext = false;
        finished = false;
        enabled = true;
    }

    /**
     * Each call shifts variables[0] into variables[1] and zeroes slot 0, even when locked blocks
     * the flags themselves.
     */
    public final void setFlags(int flags) {
        if (variables != null) {
            variables[1] = variables[0];
            variables[0] = 0;
        }
        if (!locked) {
            pendingFlags |= flags;
            input |= flags;
        }
    }

    public final void clearFlags(int flags) {
        pendingFlags &= ~flags;
        input &= ~flags;
    }

    public final void commit() {
        updateState();
        // Flags are sent once per commit and then cleared; input stays set until clearFlags
        // or clearInput.
        screen.updatePlayer(this, pendingFlags);
        pendingFlags = 0;
        commits++;
    }

    public final void regenerate() {
        if (current < max) {
            current += step;
        }
    }

    /**
     * Runs once per commit: clamps current, moves target toward accumulated, banks the pool when
     * due, then recomputes scale as the fraction of the wait left.
     */
    private void updateState() {
        if (current > max) {
            current = max;
        }
        if (target < accumulated) {
            target += rate;
        }
        if (target > accumulated) {
            target = accumulated;
        }
        if (bestCombo < getMultiplier()) {
            bestCombo = count;
        }
        // After finish, accumulated is 0, so the branch below sets scale to -1 in the same pass.
        if (canActivate() && accumulated > 0) {
            finish();
        }
        int threshold;
        // Shift binds looser than subtraction, so this is ((tick - lastTick - 1) * 1024) /
        // threshold; with threshold 8 and tick five past lastTick, scale = 1024 - 4096/8 = 512.
        if (lastTick != Integer.MIN_VALUE && accumulated > 0) {
            if ((threshold = Lookup.value(177, mode, 7)) > 0) {
                scale = 1024 - (screen.tick - lastTick - 1 << 10) / threshold;
            }
        } else {
            scale = -1;
        }
    }

    public final void recordTime() {
        lastTick = screen.tick;
    }

    public final void addDistance(int distance) {
        addScore(distance / 90);
    }

    public final void setPower(int power) {
        score = power;
    }

    public final void addScore(int amount) {
        score += amount;
    }

    /**
     * The score is scaled by 1024 before dividing by 500 and shifted back, so 500 reaches 100;
     * score 250 gives 25600000 / 500 = 51200, then >> 10 = 50.
     */
    public final int getPercent() {
        return Math.min(100, (100 * score << 10) / 500 >> 10);
    }

    private static int getStoredScore() {
        return GameSettings.getValue(38);
    }

    /**
     * Adds this run's score to the stored total in setting 38; a total above 2000 unlocks reward
     * 4.
     */
    public final void saveScore() {
        GameSettings.setValue(38, getStoredScore() + score);
        if (getStoredScore() > 2000) {
            screen.unlock(4);
        }
    }

    public final void clearInput() {
        input = 0;
    }

    /**
     * Setting lastTick to threshold ticks ago means canActivate becomes true as soon as the tick
     * advances, so a pending pool is banked on the next commit after that.
     */
    public final void reset() {
        scale = -1;
        int threshold = Lookup.value(177, mode, 7);
        suppressed = false;
        screen.refreshPlayer();
        lastTick = screen.tick - threshold;
    }

    /**
     * True only after more than threshold ticks since the last event, while the pool is positive
     * and not suppressed; lastTick of Integer.MIN_VALUE from clearPending fails the last test.
     */
    private boolean canActivate() {
        int threshold = Lookup.value(177, mode, 7);
        if (suppressed || screen.tick <= lastTick + threshold || accumulated <= 0 || lastTick <= -1) {
            return false;
        }
        return true;
    }

    private void clearPending() {
        lastTick = Integer.MIN_VALUE;
        scale = -1;
    }

    private void init() {
        clearPending();
        count = 0;
        max = 0;
        current = 0;
        bestCombo = 0;
        suppressed = false;
        // The histories hold a single entry, and counts gets one slot per row of table 176, so a
        // key must be below that row count.
        if (null == keyHistory) {
            keyHistory = new int[1];
        }
        if (null == timeHistory) {
            timeHistory = new int[1];
        }
        resetSlots();
        if (counts == null) {
            counts = new int[Lookup.count(176)];
        }
        clearCounts();
    }

    private void resetSlots() {
        historyIndex = -1;
        for (int i = 0; i < 1; i++) {
            keyHistory[0] = -1;
            timeHistory[0] = -1;
        }
    }

    public final void clearCounts() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
    }

    public final int getMultiplier() {
        if (count > 0) {
            return count;
        }
        return 1;
    }

    /**
     * Column 7 of table 176 and unit state [5] decide whether the key counts at all; column 2
     * marks keys that raise the combo, column 5 caps how often one key may do so (0 or less means
     * no cap), and column 4 suppresses banking.
     */
    public final void registerEvent(int key, boolean remote) {
        if (!enabled) {
            return;
        }
        if (Lookup.value(176, key, 7) == 0 || screen.getUnitState(slot)[5] == 0) {
            if (key == 9) {
                streak++;
            }

            int sfx;
            if ((sfx = Lookup.value(176, key, 6)) > -1) {
                screen.triggerEffect(sfx);
            }
            // A repeated key only counts again when the table allows it or a skip was requested.
            if (Lookup.value(176, key, 2) == 1 && (currentKey() != key || Lookup.value(176, key, 3) != 1 || skipNext)) {
                skipNext = false;
                counts[key]++;
                int limit = Lookup.value(176, key, 5);
                if (counts[key] <= limit || limit <= 0) {
                    count++;
                    if (count == 10) {
                        screen.unlock(10);
                    }
                }
                // The history slot is refreshed with the key and a sound id picked from the
                // current multiplier.
                historyIndex = GraphicsUtil.wrapIndex(++historyIndex, 0, 0);
                keyHistory[historyIndex] = key;
                timeHistory[historyIndex] = GameScreen.getSoundId(getMultiplier());
            }
            if (count == 0) {
                count = 1;
            }
            int gain = Lookup.value(176, key, 1);
            if (mode == 1 || mode == 2) {
                // A key 1 press exactly 28 ticks after variables[17] earns 29 times the gain; this
                // needs variables to have been set through setConfig.
                if (key == 1 && screen.tick == variables[17] + 28) {
                    gain *= 29;
                }
            }
            accumulated += gain;
            lastTick = screen.tick;
            // The target jumps to the new pool here; updateState later only steps it up by rate or
            // clamps it down.
            target = accumulated;
            suppressed = Lookup.value(176, key, 4) == 1;
        }
        if (count == 0) {
            count = 1;
        }
    }

    public final void onContact() {
        skipNext = true;
    }

    /**
     * Banks the pool times the multiplier, e.g. accumulated 40 with count 3 adds 120 to max, and
     * refills current to max.
     */
    public final void finish() {
        max += accumulated * getMultiplier();
        current = max;
        accumulated = 0;
        count = 0;
        target = 0;
        resetSlots();
    }

    public final int currentKey() {
        if (historyIndex < 0) {
            return -1;
        }
        return keyHistory[historyIndex];
    }

    public final void setConfig(int mode, int slot, int[] variables) {
        this.mode = mode;
        this.slot = slot;
        this.variables = variables;
    }

    /**
     * Entering state 1 or 2 with a pool pending rewinds lastTick so the pool is banked on a later
     * commit, and plays effect 20.
     */
    public final void setState(int state) {
        this.state = state;
        if (accumulated > 0 && (state == 1 || state == 2)) {
            reset();
            screen.triggerEffect(20);
        }
    }

    public final boolean hasWon() {
        if (state != 1 && state != 2) {
            return false;
        }
        return true;
    }

    public final boolean isPaused() {
        if (state != -1) {
            return true;
        }
        return false;
    }

    public final void countHit() {
        hitCount++;
    }

    /**
     * Adds the number of key 9 events to setting 39; a total of 69 or more unlocks reward 5.
     */
    public final void addTime() {
        int total = GameSettings.getValue(39) + streak;
        GameSettings.setValue(39, total);
        if (total >= 69) {
            screen.unlock(5);
        }
    }
}
