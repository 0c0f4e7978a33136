/*
 * Runs a race track screen on top of GameScreen: it loads a level's tables into layers, trigger
 * marks and vehicles, moves vehicle points against zones, level limits and two Navigator surfaces,
 * fires pickup, obstacle, checkpoint and zone events, and paints the scene through an easing
 * camera. setLevelParams must run before the update and draw methods, because it builds the
 * vehicles, marks, trailPoints and camera limits they read. stepPhysics tests triggers only after
 * the vehicles are released and their anchors copied. drawWorld follows the player, while
 * drawLevel pans between the level limits. Positions are 10-bit fixed point, and toPixels and
 * toFixed convert with a 3/4 scale.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrackScreen extends GameScreen
{
    /**
     * Fixed-point shift: 1 << 10 = 1024 is one whole unit, so toPixels drops these bits before
     * scaling, and addUnitVelocity and updateCamera shift products back down by them.
     */
    private static final int VEC_SHIFT_BITS = 10;

    /**
     * Worked through unitToScreen: 331776 >> 10 = 324, 324 * 768 = 248832, >> 10 = 243.
     * stepPhysics passes this 243 to checkPickups and checkObstacles as the extra distance
     * allowance.
     */
    private static final int unitScale =
        unitToScreen(331776);

    /**
     * Where drawWaveBanner paints the banner. It is static and created in onInit, so every
     * instance shares it.
     */
    private static FixedVec2 flashPos;
    /**
     * Tick at which the banner started, or -1 when no banner is showing. drawWaveBanner sets it
     * back to -1 once toTicks(8) ticks have passed.
     */
    private static int bannerStartTick;

    /**
     * ARGB colour that drawScene fills behind the sky each frame.
     */
    private int skyColor;

    private SpriteLayer layer;
    private EffectPool effects;

    private SkyLayer sky;
    private TileMap ground;
    private TileLayer foreground;
    /**
     * Vertical base for the sky parallax. setLevelParams takes it from the sky table, less 12 per
     * entry of table 41.
     */
    private int groundY;
    /**
     * cameraY is the fixed-point height that drawLevel holds the preview camera at; panX is the
     * preview camera's current horizontal position.
     */
    private int cameraY, panX;
    /**
     * panStep is added to panX on each drawLevel call and changes sign at either limit. panMinX
     * and panMaxX are copied from the level limits minX and maxX.
     */
    private int panStep, panMaxX, panMinX;
    /**
     * Pixel height of the game view: the screen height less layout[34]. fitLayers sets it, the
     * layers use it as their viewport height, and the camera uses it as its vertical span.
     */
    private int horizonY;
    /**
     * One byte per zoneRow entry, taken from table 184. A value of 1 makes moveAll treat the zone
     * as round; anything else is a box. It is null when the level has no zone table.
     */
    private byte[] zoneShapes;

    /**
     * Table ids from the world table. A negative id means the world has no such row, and the
     * drawing and collision code then returns early.
     */
    private int decorRow, propRow, zoneRow, trailRow;
    /**
     * Scan windows for drawRow and drawRowLayered. posX keeps the first index drawn in the last
     * frame, so rows sorted by x are scanned from there.
     */
    private FixedVec2 decorPos, propPos, trailPos;

    private Vehicle[] vehicles;
    public Navigator[] nav;

    /**
     * Table ids from the level table, negative when the level has none. Each present table gets a
     * bitset of marks sized to its row count.
     */
    private int checkpointTrack, obstacleTrack, pickupTrack, boostTrack;
    private int finishTrack;
    /**
     * A checkpointMarks bit stays set while that checkpoint can still fire. checkpointDone records
     * the checkpoints that updateActor has seen passed.
     */
    private int[] checkpointMarks, checkpointDone;
    private int[] obstacleMarks, pickupMarks, boostMarks;

    /**
     * Rectangles in fixed-point units. Index 0 and 2 are the left and right edges, as
     * clampViewportX uses them, and drawScene reads index 1 as the top.
     */
    private int[] viewport, bounds;

    /**
     * follow is where the camera should go. camera eases toward it, and updateViewport builds the
     * viewport from camera.
     */
    private FixedVec2 camera, follow;

    /**
     * Bitset over the rows of table 179, switched by setEffectVisible. drawDecals draws only the
     * rows whose bit is set.
     */
    private int[] activeMode;
    /**
     * Pixel range that drawRow and drawRowLayered treat as on screen. drawScene widens it by a
     * quarter of the clip width and refreshes it before the rows are drawn.
     */
    private int cullLeft, cullRight;

    /**
     * Allocates only the scratch vectors and rectangles. Layers, effects and navigators come from
     * onInit and fitLayers, and level data comes from setLevelParams.
     */
    public TrackScreen()
    {
        skyColor = 0xFF080808;

        decorPos = new FixedVec2();
        propPos = new FixedVec2();
        trailPos = new FixedVec2();

        viewport = new int[4];
        bounds = new int[4];

        follow = new FixedVec2();
        camera = new FixedVec2();
    }

    /**
     * Normal game frame: the camera eases toward the player with a lead based on its speed, then
     * the scene is painted with the vehicle rings.
     */
    public final void drawWorld(Graphics g)
    {
        updateCamera(false);
        drawScene(g, false);
    }

    /**
     * Slides the viewport sideways without resizing it so that it stays inside bounds, correcting
     * only one side per call. Example: a right edge of 5000 against a bound of 4800 moves both
     * edges left by 200.
     */
    private final void clampViewportX()
    {
        if (viewport[2] > bounds[2])
        {
            final int o = viewport[2] - bounds[2];

            viewport[0] -= o;
            viewport[2] -= o;
        }
        else if (viewport[0] < bounds[0])
        {
            final int o =  bounds[0] - viewport[0];

            viewport[0] += o;
            viewport[2] += o;
        }
    }

    /**
     * Paint order matters. The backgrounds are drawn in screen space, then the graphics origin is
     * moved to world pixels for the rows, sprites, vehicles and layered effects, and it is
     * restored before endFrame. noRings suppresses the vehicle ellipses during auto-pan.
     */
    private void drawScene(Graphics g, boolean noRings)
    {
        GraphicsUtil.beginFrame(g);

        clampViewportX();

        // Pixel position of the viewport's top-left corner. The layer offsets and the world
        // translation below all use it.
        final int px = toPixels(viewport[0]), py = toPixels(viewport[1]);

        GraphicsUtil.fillBackground(g, skyColor);

        // The sky scrolls horizontally at 1/8 of the camera speed. Example: px = 800, py = 160 and
        // groundY = 100 give the offset (100, 160 - 100 - 20 = 40).
        sky.setOffset(px >> 3, py - groundY - (py >> 3));
        sky.paint(g);

        ground.moveScrollBounds(px, py);
        ground.paint(g);

        foreground.centerCamera(px, py);
        foreground.paint(g);

        // From here until the matching translate, drawing coordinates are world pixels.
        g.translate(-px, -py);

        // Example: a 240-pixel clip widens the cull range by 60 pixels on each side, so sprites
        // that straddle the screen edge are still drawn.
        final int lookAhead = g.getClipWidth() >> 2;

        cullLeft = toPixels(viewport[0]) - lookAhead;
        cullRight = toPixels(viewport[2]) + lookAhead;

        layer.paint(g);

        drawRow(g, decorRow, decorPos, null, 20);

        // Pickups are filtered by their marks, so a pickup disappears once checkPickups clears its
        // bit.
        drawRow(g, pickupTrack, null, pickupMarks, 3);
        drawSprites(g, obstacleTrack, obstacleMarks);
        drawVehicles(g, vehicles);

        // drawVehicles and drawDecals both run before layer.begin opens the batched pass.
        drawDecals();

        // Everything between begin and end is batched into the sprite layer, which must be closed
        // before the ring overlay draws on top.
        layer.begin();

       drawRow(g, propRow, propPos, null, 20);

        drawAimFrame();

        effects.render(layer);
        drawWaveBanner(g);

        drawRowLayered(g, trailRow, trailPos, layer);
        layer.end();

        // drawLevel passes true, so the level preview shows no rings.
        if (!noRings)
        {
            drawVehicleRings(g);
        }

        // Undoes the world translation so that endFrame works in screen space again.
        g.translate(px, py);

        GraphicsUtil.endFrame(g);
    }

    /**
     * Draws each marked entry of table idx whose x lies within 24 pixels of the viewport, moved up
     * by a bob value of (sin(phase) * 6 >> 10) - 2. The phase grows by 100 per tick and is wrapped
     * into 0..1024.
     */
    private void drawSprites(Graphics g, int idx, int[] marks)
    {
        if (idx < 0) return;

        // vertical bobbing offset derived from the tick
        final int wave = (GraphicsUtil.sin
                (GraphicsUtil.wrap(tick * 102400 >> 10, 0, 1024)) * 6 >> 10) - 2;

        // Bit for the current phase. It is tested against column 1 of the table 183 row named by
        // the entry's column 3: sprite 105 is drawn when the bit is set, 106 otherwise.
        final int modeBit = 1 << getPhase();

        final int left = toPixels(viewport[0]) - 24,
            right = toPixels(viewport[2]) + 24;

        final FixedVec2 p = FixedVec2.obtain();

        final int count = Lookup.count(idx);

        for (int s = 0; s < count; ++s)
        {
            if (marks != null && !Lookup.getBit(marks, s))
                continue;

            p.setFromTable(idx, s, 1);

            // Using break rather than continue depends on the table being sorted by x: no later
            // entry can be visible.
            if (p.posX > right)
                break;

            if (p.posX < left)
                continue;

            p.posY -= wave;

            final boolean red = (Lookup.value(183,
                    Lookup.value(idx, s, 3), 1) & modeBit) != 0;

            GraphicsUtil.drawSprite(g, red ? 105 : 106, p.posX,
                p.posY, true, 3);
        }

        FixedVec2.release(p);
    }

    /**
     * Draws a frame from the player's tail to the vector in state variables 11 and 12, which
     * updateAim writes. Nothing is drawn before attackReady is set, or while that vector has zero
     * length.
     */
    private void drawAimFrame()
    {
        if (!attackReady)
            return;

        final PlayerStats stats =
                getState();

        final Vehicle u =
                this.vehicles[stats.slot];

        final int[] params =
                stats.variables;

        final FixedVec2 d1 = FixedVec2.obtain(),
                d2 = FixedVec2.obtain();

        u.copyTail(d1);
        d2.readFrom(params, 11);

        if (d2.length() > 0)
            layer.drawFrameBetween(0, d2, d1);

        FixedVec2.release(d2);
        FixedVec2.release(d1);
    }

    private void drawVehicles(Graphics g, Vehicle[] units)
    {
        for (final Vehicle u : units)
            u.draw(g, layer);
    }

    /**
     * For each table 179 row whose activeMode bit is set and whose column 0 mask contains the
     * current phase bit, draws a frame on layer 2. The frame runs from the player's tail to the
     * step point chosen by column 2 and is flipped by column 1.
     */
    private void drawDecals()
    {
        final int objCount = Lookup.count(179);

        for (int i = 0; i < objCount; ++i)
        {
            if (!Lookup.getBit(this.activeMode, i))
                continue;

            final int difficulty = Lookup.value(179, i, 0);

            if ((difficulty & (1 << getPhase())) != 0)
            {
                final FixedVec2 scratch2 = FixedVec2.obtain(),
                        decal = FixedVec2.obtain();

                final Vehicle unit = getPlayer();

                final int sprite = Lookup.value
                        (179, i, 2), flip = Lookup.value(179, i, 1);

                unit.copyTail(scratch2);
                unit.readStep(sprite, decal);

                layer.select(2);
                layer.drawFrameBetween(flip, decal, scratch2);
                // Switches back to layer 0 so that later layer drawing is not affected.
                layer.select(0);

                FixedVec2.release(decal);
                FixedVec2.release(scratch2);
            }
        }
    }

    /**
     * Draws the banner while fewer than toTicks(8) ticks have passed since bannerStartTick. After
     * that it sets the start to -1, so later frames skip the test.
     */
    private void drawWaveBanner(Graphics g)
    {
        if (bannerStartTick >= 0)
        {
            final int bannerFrame = tick - bannerStartTick;

            if (bannerFrame < GraphicsUtil.toTicks(8))
            {
                GraphicsUtil.drawBannerFrame
                        (g, 8, flashPos.posX,
                         flashPos.posY, bannerFrame);

                return;
            }

            bannerStartTick = -1;
        }
    }

    /**
     * Releases every vehicle. A null array is allowed, which is the case before the first level
     * has been loaded.
     */
    private static void resetVehicles(Vehicle[] units)
    {
        if (units != null)
            for (final Vehicle u : units)
                u.release();
    }

    /**
     * Draws the on-screen slice of a table of 3-short entries (sprite, x, y) that must be sorted
     * by x. The anchor caches the last [lo, hi) window in posX/posY, so the next frame scans from
     * there instead of from 0. A negative anchor, like the Short.MIN_VALUE set by setLevelParams,
     * restarts the scan at 0.
     */
    private void drawRow(Graphics g, int tbl, FixedVec2 anchor, int[] skip, int z)
    {
        if (tbl < 0)
            return;

        final int total =
            Lookup.count(tbl);

        final short[] d =
                Lookup.shorts(tbl);

        final int min = cullLeft,
                look = cullRight, c = (anchor != null) ? anchor.posX : 0;

        // A negative anchor, which is the reset value, starts the forward scan at entry 0.
        int hi = c < 0 ? 0 : c;

        // Moves hi forward to the first entry whose x is at or past the right cull edge, so the
        // window ends at the right side of the screen.
        for (int i = hi * 3;
             hi < total && d[i + 1] < look; ++hi, i += 3);

        int lo = hi;

        // When every entry has been passed, the backward scan starts from the last entry so that p
        // stays inside the array.
        if (hi >= total)
            --lo;

        int p = lo * 3;

        // Walks back while x is right of the left cull edge, stopping on the first entry at or
        // left of that edge, or at 0; that entry is drawn too. Example: x = 10, 50, 90, 130 with a
        // cull range of 40..100 gives hi = 3 and lo = 0, so 10, 50 and 90 are drawn.
        for (; lo > 0 && d[p + 1] > min; --lo, p -= 3);

        for (int s = lo; s < hi; ++s, p += 3)
        {
            // skip, when given, is a bitset; entries whose bit is cleared are not drawn.
            if (skip == null || Lookup.getBit(skip, s))
                GraphicsUtil.drawSprite(g, d[p], d[p + 1], d[p + 2], true, z);
        }

        if (anchor != null)
        {
            anchor.posX = lo;
            anchor.posY = hi;
        }
    }

    /**
     * Uses the same windowing as drawRow, but each entry's column 0 picks a 4-byte record (start,
     * frames, rate, range) in table 137, and the frame shown cycles with the tick. When a target
     * layer is given, the frame goes into that layer instead of straight to g.
     */
    private void drawRowLayered(Graphics g, int tbl, FixedVec2 anchor, SpriteLayer target)
    {
        if (tbl < 0)
            return;

        final FixedVec2 scratch =
                FixedVec2.obtain();

        final int total =
                Lookup.count(tbl);

        final short[] d =
                Lookup.shorts(tbl);

        final int min = cullLeft,
                look = cullRight, c = (anchor != null) ? anchor.posX : 0;

        int hi = c < 0 ? 0 : c;

        for (int i = hi * 3;
             hi < total && d[i + 1] < look; ++hi, i += 3);

        int lo = hi;

        if (hi >= total)
            --lo;

        int p = lo * 3;

        for (; lo > 0 && d[p + 1] > min; --lo, p -= 3);

        final byte[] anim =
                Lookup.bytes(137);

        for (int s = lo; s < hi; ++s, p += 3)
        {
            scratch.posX = d[p + 1];
            scratch.posY = d[p + 2];

            final int templ = d[p] * 4;

            final byte start = anim[templ],
                    frames = anim[templ + 1],
                    rate = anim[templ + 2],
                    range = anim[templ + 3];

            // Example: start 10, rate 4, range 3 and tick 7 give 7 / 3 = 2, then 2 % 4 = 2, so f =
            // 12. range and rate must not be zero, or the division and remainder throw
            // ArithmeticException.
            int f = start + tick / range % rate;

            // f runs from start to start + rate - 1, so this step can only apply when start is
            // greater than frames. It then pulls the frame back by one rate step.
            if (f >= frames + rate)
                f -= rate;

            if (target == null)
                GraphicsUtil.drawSprite(g, f, scratch.posX, scratch.posY, true, 20);
            else
                target.drawFrame(f, scratch);
        }

        if (anchor != null)
        {
            anchor.posX = lo;
            anchor.posY = hi;
        }

        FixedVec2.release(scratch);
    }

    /**
     * Level-select preview. It reloads the level when the index changes or the screen is flagged
     * interruptible, keeps the camera at a fixed height and pans it back and forth horizontally.
     */
    public final void drawLevel(Graphics g, int lvlIdx)
    {
        boolean forceFocus = false;

        if (levelIndex != lvlIdx || interruptible)
        {
            forceFocus = true;

            setLevelParams(lvlIdx);
        }

        // The sum inside equals layout[42] minus half the screen height (rounded up for odd
        // heights), so the camera centre is placed that far, in fixed units, from the bottom
        // bound.
        cameraY = bounds[3] - toFixed
                (
                    GraphicsUtil.getHeight() / 2 +
                    (layout[42] - GraphicsUtil.getHeight())
                );

        // Auto-pan moves by panStep each call and reverses at either end. The right limit is
        // panMaxX minus one screen width, so the view never shows past maxX.
        panX += panStep;

        if (panX < panMinX)
            panStep *= -1;

        if (panX > panMaxX - (GraphicsUtil.getWidth() << VEC_SHIFT_BITS))
            panStep *= -1;

        // Right after a reload, the camera jumps to the pan position instead of easing from where
        // the previous level left it.
        if (forceFocus)
            setCameraTarget(panX, cameraY);

        centerCamera(panX, cameraY);

        easeCamera();
        drawScene(g, true);
    }

    public final PlayerStats getState() { return super.player; }

    public final void reloadResources() { fitLayers(); }

    public final void setupUnits()
    {
        // Copies each vehicle's anchor into the base class's unitPositions. vehicles must have at
        // least as many entries as unitPositions.
        final FixedVec2[] snakePositions = unitPositions;
        final Vehicle[] units = vehicles;

        final int count = snakePositions.length;

        for (int c = 0; c < count; ++c)
            snakePositions[c].copyFrom(units[c].anchor);
    }

    /**
     * One physics step. The base-class target update, the player commit and the timer clear run
     * first. The vehicles are then released and their anchors copied, and only after that are the
     * triggers tested against the new positions: pickups, then obstacles, checkpoints and boost
     * zones.
     */
    public final void stepPhysics()
    {
        updateTargets(super.player);

        super.player.commit();
        clearTimers(getState().variables);

        resetVehicles(vehicles);

        setupUnits();

        final PlayerStats stats =
                getState();

        if (pickupTrack >= 0)
            checkPickups(stats, pickupTrack, unitScale, pickupMarks);

        if (obstacleTrack >= 0)
            checkObstacles(stats, obstacleTrack, unitScale, obstacleMarks);

        if (checkpointTrack >= 0)
            checkCheckpoints(stats, checkpointTrack, checkpointMarks);

        // Boost zones use 0 for entering and 1 for leaving.
        if (boostTrack >= 0)
            updateZones(stats, boostTrack, boostMarks, 0, 1);
    }

    /**
     * Applies one trigger kind. Returning true tells the caller to clear the object's mark so it
     * cannot fire again; false leaves it armed. Kinds 3 to 6 are handled here, and any other kind
     * goes to super.handleAction.
     */
    private boolean handleTrigger(PlayerStats p, int flag, int table, int row, int abs, FixedVec2 rel)
    {
        switch (flag)
        {
            case 3:
            {
                // Mode 5 ignores the trigger and leaves it armed.
                if (p.mode == 5)
                    return false;

                // In mode 3 or 4 the player first leaves its unit with zero speed, and is then
                // sent toward rel.
                if (p.mode == 3 || p.mode == 4)
                    exitUnit(p, 0, 0);

                // Speed 12000 with rate 1, against 16000 with rate 2 for kind 4. Both kinds add
                // the same reward and differ only in the event they register.
                setTarget(p.slot, rel, 12000, 1);

                GameSettings.addReward(45, 5);
                getState().registerEvent(6, false);

                return true;
            }

            case 4:
            {
                if (p.mode == 5)
                    return false;

                if (p.mode == 3 || p.mode == 4)
                    exitUnit(p, 0, 0);

                setTarget(p.slot, rel, 16000, 2);

                GameSettings.addReward(45, 5);
                getState().registerEvent(5, false);

                return true;
            }

            case 5:
            {
                // Resets the player's slot but returns false, so the mark that caused the reset
                // stays set.
                resetPlayer(p.slot);

                return false;
            }

            case 6:
            {
                // abs is the object's row in the obstacle table and row is its table 183 key;
                // checkObstacles supplies both.
                final boolean mirrored = Lookup.value(obstacleTrack, abs, 4) == 1;
                final int flipOffset = Lookup.value(obstacleTrack, abs, 5);
                final int modeMask = Lookup.value(183, row, 1);

                // The hint fires only in phases that the table 183 mask includes.
                if ((modeMask & (1 << getPhase())) == 0)
                    return false;

                showHint(abs, row, flipOffset, mirrored);
                return true;
            }

            default:
                return super.handleAction(p, flag);
        }
    }

    public final void setTarget(int i, FixedVec2 pt, int spd, int rateScaled)
    {
        super.setTarget(i, pt, spd, rateScaled);
    }

    /**
     * Tests the player against each marked pickup in a table of 3-short entries (id, x, y). A hit
     * looks up the id in table 180 for a mode mask, a trigger kind and an effect; an id with no
     * row there uses kind 0 and is accepted in any mode. A consumed pickup has its mark cleared
     * and spawns its effect at the pickup position.
     */
    private void checkPickups(PlayerStats state, int objIdx, int v, int[] marks)
    {
        final int modeBit = 1 << state.mode;

        final Vehicle p = vehicles[state.slot];

        final FixedVec2 scratch3 = FixedVec2.obtain();

        p.readPosition(scratch3);

        final long px = scratch3.posX;
        final long py = scratch3.posY;
        // Example: a size of 10240 converts to (10 * 768) >> 10 = 7, and adding 5 gives 12.
        final long bothRadii = unitToScreen(p.size) + 5;

        FixedVec2.release(scratch3);

        final FixedVec2 temp = FixedVec2.obtain();

        final int count = Lookup.count(objIdx);

        final short[] data = Lookup.shorts(objIdx);

        for (int obj = 0, off = 0; obj < count; ++obj, off += 3)
        {
            if (!Lookup.getBit(marks, obj))
                continue;

            final short ox = data[1 + off];
            final short oy = data[2 + off];

            final long dx = px - ox;
            final long dy = py - oy;

            final long distSq = dx * dx + dy * dy;

            // Skips a negative squared distance. The limit is bothRadii + v; with the 243 from
            // stepPhysics and the 12 above, that is 255.
            if (distSq < 0 || distSq >= bothRadii + v)
                continue;

            // Records the pickup index in state variable 7 before the trigger runs.
            getState().variables[7] = obj;

            int evt = 0;
            boolean mode = true;

            final short id = data[0 + off];
            final int rowIDX = Lookup.findRow(180, 0, id);

            if (rowIDX >= 0)
            {
                final int modeMask = Lookup.value(180, rowIDX, 3);

                mode = (modeMask & modeBit) != 0;

                evt = Lookup.value(180, rowIDX, 2);
            }

            if (mode)
            {
                // Converts the pickup position to fixed point for the trigger. Example: x = 100
                // becomes 136500.
                temp.setXY(ox, oy);
                toFixedVec(temp);

                if (handleTrigger(state, evt, objIdx, id, obj, temp))
                {
                    Lookup.setFlag(marks, obj, false);

                    final int s = Lookup.value(180, rowIDX, 1);

                    if (s >= 0)
                    {
                        // Takes 3/4 of the fixed value before spawning the effect: 136500 becomes
                        // 102375.
                        shrinkVec(temp);

                        effects.spawn(s, temp);
                    }
                }
            }
        }

        FixedVec2.release(temp);
    }

    /**
     * Works like checkPickups, but on 6-int entries: x and y in columns 1 and 2, a table 183 key
     * in column 3, and columns 4 and 5 read by the hint. The mode mask comes from table 183, and
     * every hit goes through trigger kind 6.
     */
    private void checkObstacles(PlayerStats state, int objIdx, int v, int[] marks)
    {
        if (objIdx < 0)
            return;

        final int modeBit = 1 << state.mode;

        final Vehicle p = vehicles[state.slot];

        final FixedVec2 scratch3 = FixedVec2.obtain();

        p.readPosition(scratch3);

        final long px = scratch3.posX;
        final long py = scratch3.posY;
        final long bothRadii = unitToScreen(p.size);

        FixedVec2.release(scratch3);

        final FixedVec2 temp = FixedVec2.obtain();

        final int count = Lookup.count(objIdx);

        final int[] data = Lookup.ints(objIdx);

        for (int obj = 0, off = 0; obj < count; ++obj, off += 6)
        {
            if (!Lookup.getBit(marks, obj))
                continue;

            final int ox = data[1 + off];
            final int oy = data[2 + off];

            final long dx = px - ox;
            final long dy = py - oy;

            final long distSq = dx * dx + dy * dy;

            // The limit is bothRadii + v + 5, which gives obstacles and pickups the same margin.
            if (distSq < 0 || distSq >= bothRadii + v + 5L)
                continue;

            final int r = Lookup.value(objIdx, obj, 3);

            final int modeMask = Lookup.value(183, r, 1);

            final boolean mode = ((modeMask & modeBit) != 0);

            if (mode)
            {
                temp.setXY(ox, oy);
                toFixedVec(temp);

                if (handleTrigger(state, 6, objIdx, r, obj, temp))
                    Lookup.setFlag(marks, obj, false);
            }
        }

        FixedVec2.release(temp);
    }

    /**
     * Edge-triggered zone events over 5-int boxes (event, left, top, right, bottom), inclusive on
     * every side. The mark bit remembers whether the player was inside: entering fires evtIn and
     * sets the bit, and leaving fires evtOut and clears it. Passing -1 for either disables that
     * edge, and the bit is then left unchanged.
     */
    private void updateZones(PlayerStats state, int objIdx,
                             int[] marks, int evtIn, int evtOut)
    {
        final FixedVec2 p =
                FixedVec2.obtain();

        vehicles[state.slot].readPosition(p);

        final int uX = p.posX,
                  uY = p.posY;

        final int count = Lookup.count(objIdx);

        final int[] info = Lookup.ints(objIdx);

        for (int obj = 0, off = 0; obj < count; ++obj, off += 5)
        {
            final boolean hit = (uX >= info[1 + off] && uX <= info[3 + off])
                             && (uY >= info[2 + off] && uY <= info[4 + off]);

            final boolean active = (Lookup.getBit(marks, obj));

            // Only a change from the previous step's state is handled; staying inside or staying
            // outside fires nothing.
            if (hit ^ active)
            {
                final int event = info[0 + off];

                if (hit && evtIn > -1 && !active)
                {
                    onDialogResult(evtIn, 0, event);

                    Lookup.setFlag(marks, obj, true);
                }
                else if (active && evtOut > -1)
                {
                    onDialogResult(evtOut, 0, event);

                    Lookup.setFlag(marks, obj, false);
                }
            }
        }

        FixedVec2.release(p);
    }

    /**
     * Tests the player against marked checkpoint boxes of 5 ints (type, left, top, right, bottom).
     * The entries must be ordered by left edge, because the loop stops at the first marked box
     * whose left edge lies right of the player.
     */
    private void checkCheckpoints(PlayerStats state, int objIdx, int[] objMarkers)
    {
        final FixedVec2 p =
                FixedVec2.obtain();

        vehicles[state.slot].readPosition(p);

        final int uX = p.posX,
                  uY = p.posY;

        final int count = Lookup.count(objIdx);

        final int[] info = Lookup.ints(objIdx);

        for (int obj = 0, off = 0; obj < count; ++obj, off += 5)
        {
            if (!Lookup.getBit(objMarkers, obj))
                continue;

            final int lo = info[1 + off];

            if (uX < lo)
                break;

            final int hi = info[3 + off];

            final boolean hit = uX <= hi
                             && uX >= lo
                             && uX <= hi
                             && uY >= info[2 + off]
                             && uY <= info[4 + off];

            if (hit)
            {
                // State variable 6 holds the checkpoint index, which updateActor reads to arm or
                // resolve the crossing.
                getState().variables[6] = obj;

                // The trigger kind comes from column 1 of the table 181 row named by the
                // checkpoint's type.
                final int handled = Lookup.value(181, info[0 + off], 1);

                // The player's own position is passed as the trigger point.
                if (handleTrigger(state, handled, objIdx, -1, -1, p))
                    Lookup.setFlag(objMarkers, obj, false);
            }
        }

        FixedVec2.release(p);
    }

    /**
     * Fills visibleIndices with the zoneTbl rows whose box overlaps the bounding box of all start
     * and end points, and sets visibleCount. The early return leaves visibleCount as the previous
     * call set it. minX and maxX here are locals that shadow the fields of the same names, so the
     * level limits are not changed.
     */
    private void collectVisible(Vehicle pivot, FixedVec2[] start, FixedVec2[] end, int zoneTbl)
    {
        if (zoneTbl < 0 || (pivot.flags & 1) == 0)
            return;

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE,
            maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

        final int count = end.length;

        for (int i = 0; i < count; ++i)
        {
            final FixedVec2 p1 = end[i],
                            p0 = start[i];

            final int sx = p0.posX, sy = p0.posY,
                      ex = p1.posX, ey = p1.posY;

            if (sx < minX)  minX = sx;
            if (ex < minX)  minX = ex;
            if (sy < minY)  minY = sy;
            if (ey < minY)  minY = ey;
            if (sx > maxX)  maxX = sx;
            if (ex > maxX)  maxX = ex;
            if (sy > maxY)  maxY = sy;
            if (ey > maxY)  maxY = ey;
        }

        final int[] info = Lookup.ints(zoneTbl);

        final int objCount = Lookup.count(zoneTbl), stride = 5;

        int n = 0;

        final int[] workBuffer =
                visibleIndices;

        for (int i = 0, p = 0; i < objCount; ++i, p += stride)
        {
            // Boxes are inclusive: touching an edge of the bounding box counts as overlap.
            if (!(maxX >= info[p + 1] && minX <= info[p + 3]))
                continue;

            if (maxY >= info[p + 2] && minY <= info[p + 4])
                workBuffer[n++] = i;
        }

        visibleCount = n;
    }

    private int visibleCount, slotBase;
    private int minX, maxX;
    private int[] visibleIndices;

    private FixedVec2 sampleVec = new FixedVec2();

    /**
     * Resolves one step for each point i, from start[i] to end[i], when the vehicle and its parent
     * (if any) have flag bit 1. The start positions are corrected in place: clamped to the level's
     * horizontal limits, pushed out of overlapping zones (mode bit 2) and moved along the two
     * navigator surfaces (mode bit 1). A negative total correction counts as contact and can set
     * off collisions and animation marks.
     */
    public final void moveAll(Vehicle pivot, FixedVec2[] start, FixedVec2[] end, int[] modes)
    {
        final boolean unitSim = (pivot.flags & 1) != 0, visChain =
                pivot.parent == null || (pivot.parent.flags & 1) != 0;

        if (unitSim & visChain)
        {
            // The bounding box covers both arrays, so passing end before start gives the same zone
            // list.
            collectVisible(pivot, end, start, zoneRow);

            final boolean active = pivot == getPlayer();

            final int slot = getSlot(pivot);
            final int[] cropRange = unitCooldowns[slot];

            int hitWalls = 0;

            // The level's horizontal limits, set by setLevelParams.
            final int left = minX,
                    right = maxX;

            final FixedVec2 rot =
                    FixedVec2.obtain();

            final int size = start.length;

            // Contact byte. It is cleared on each call and set to 1 below when any point gets a
            // negative total.
            pivot.stateBytes[2] = 0;

            final byte[] shapes = this.zoneShapes;
            final int[] zoneInfo = Lookup.ints(zoneRow);

            final int zoneCount = this.visibleCount;

            final int[] markers = this.visibleIndices;

            for (int i = 0; i < size; ++i)
            {
                final int flags = modes[i];

                final FixedVec2 p0 = start[i],
                                p1 = end[i];

                int vertsHit = 0, slopeY = 0, pinch = 0;

                // pinch records how far past a limit the point was, always as a negative number.
                // Example: left = 1000 and x = 940 give pinch = -60 and x = 1000.
                if (p0.posX < left)
                {
                    pinch = p0.posX - left;
                    p0.posX = left;
                }

                if (p0.posX > right)
                {
                    pinch = right - p0.posX;
                    p0.posX = right;
                }

                // The zone test compares the bounding box of the segment from p0 to p1 with each
                // visible zone box.
                if ((flags & 2) != 0)
                {
                    if (zoneCount > 0)
                    {
                        int loX, hiX;

                        if (p0.posX < p1.posX)
                        {
                            loX = p0.posX;
                            hiX = p1.posX;
                        }
                        else
                        {
                            loX = p1.posX;
                            hiX = p0.posX;
                        }

                        int loY, hiY;

                        if (p0.posY < p1.posY)
                        {
                            loY = p0.posY;
                            hiY = p1.posY;
                        }
                        else
                        {
                            loY = p1.posY;
                            hiY = p0.posY;
                        }

                        for (int c = 0; c < zoneCount; ++c)
                        {
                            final int zone = markers[c];
                            final int s = zone * 5;

                            final int gLeft = zoneInfo[1 + s],
                                    gTop = zoneInfo[2 + s],
                                    gRight = zoneInfo[3 + s],
                                    gBottom = zoneInfo[4 + s];

                            final boolean hit = (hiX >= gLeft && loX <= gRight)
                                             && (hiY >= gTop && loY <= gBottom);

                            if (!hit)
                                continue;

                            // A zoneShapes value of 1 marks a round zone. Any other value is an
                            // axis-aligned box.
                            if (shapes[zone] == 1)
                            {
                                // round zone: pull toward its centre
                                final int centreX = gLeft + gRight >> 1;

                                // A round zone replaces vertsHit with pushOut's result instead of
                                // adding to it, and leaves a zero normal in rot.
                                vertsHit = GameScreen.pushOut(
                                        centreX, gTop + gBottom >> 1, p0, gRight - centreX);

                                rot.setXY(0, 0);
                            }
                            else
                            {
                                // The distances from the end point to each edge choose the axis to
                                // resolve on: horizontal when the nearer side edge is no farther
                                // away than the nearer top or bottom edge.
                                final int toAxis0 = p1.posX - gLeft,
                                          toAxis1 = gRight - p1.posX,
                                          toAxis2 = p1.posY - gTop,
                                          toAxis3 = gBottom - p1.posY;

                                final boolean nearest = (((toAxis0 < toAxis1)
                                        ? toAxis0 : toAxis1) <=
                                ((toAxis2 < toAxis3) ? toAxis2 : toAxis3));

                                if (nearest)
                                {
                                    rot.setXY(1024, 0);

                                    if (toAxis0 < toAxis1)
                                    {
                                        final int diff = gLeft - p0.posX;

                                        // diff is zero or negative when the point lies at or right
                                        // of the left edge. The point is then snapped to that edge
                                        // and the overlap is added to vertsHit.
                                        if (diff <= 0)
                                        {
                                            p0.posX = gLeft;
                                            vertsHit += diff;
                                        }
                                    }
                                    else
                                    {
                                        final int diff = p0.posX - gRight;

                                        if (diff <= 0)
                                        {
                                            p0.posX = gRight;
                                            vertsHit += diff;
                                        }
                                    }
                                }
                                else
                                {
                                    rot.setXY(0, 1024);

                                    if (toAxis2 < toAxis3)
                                    {
                                        final int diff = gTop - p0.posY;

                                        if (diff < 0)
                                        {
                                            p0.posY = gTop;
                                            vertsHit += diff;
                                        }
                                    }
                                    else
                                    {
                                        final int diff = p0.posY - gBottom;

                                        if (diff < 0)
                                        {
                                            p0.posY = gBottom;
                                            vertsHit += diff;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // rot holds the normal from the last zone hit in the loop.
                    if (vertsHit < 0)
                    {
                        // The arithmetic shift divides by 32 and rounds down: -40 becomes -2, and
                        // -5 becomes -1.
                        vertsHit >>= 5;

                        pivot.applyAt(i, rot);
                    }
                }

                // Each of the two navigators starts from the current p0, and their results add up
                // in slopeY. With mode bit 32 set, the surfaces are only sampled and p0 keeps its
                // value.
                if ((flags & 1) != 0)
                {
                    final FixedVec2 pos = sampleVec;

                    for (int s = 0; s < 2; ++s)
                    {
                        pos.posX = p0.posX;
                        pos.posY = p0.posY;

                        slopeY += nav[s].step(pos, p1, null, 1024, cropRange);

                        if ((flags & 32) == 0)
                        {
                            p0.posX = pos.posX;
                            p0.posY = pos.posY;
                        }
                    }

                    // A negative navigator result pushes a horizontal normal into point i.
                    if (slopeY < 0 && (flags & 32) == 0)
                    {
                        rot.setXY(1024, 0);

                        pivot.applyAt(i, rot);
                    }
                }

                // The zone and limit corrections make up push; adding slopeY gives the total that
                // decides contact.
                final int push = vertsHit + pinch;
                final int total = push + slopeY;

                // Example: vertsHit -2, pinch 0 and slopeY -70 give push = -2 and total = -72.
                // That marks contact, and since -72 < -64 it also asks for animation mark 1 on
                // point i.
                if (total < 0)
                {
                    pivot.stateBytes[2] = 1;

                    if ((flags & 16) != 0)
                        ++hitWalls;

                    // For the player, only points with mode bit 8 lead to impact handling. In the
                    // currentIndex slot the vehicle checks a score bonus on its impact and stops
                    // if the check succeeds; any other slot goes through applyCollision. A
                    // non-player vehicle in the currentIndex slot that has a parent passes the
                    // collision to that parent.
                    if (active)
                    {
                        if ((flags & 8) != 0)
                        {
                            if (slot == currentIndex)
                            {
                                if (checkScoreBonus(pivot.impact()))
                                    stopVehicle(pivot, false);
                            }
                            else
                                applyCollision(pivot, push, slopeY);
                        }
                    }
                    else if (slot == currentIndex && pivot.parent != null)
                        applyCollision(pivot.parent, push, slopeY);

                    // setAnimFrameIfIdle writes nothing on odd ticks, so on those ticks the mark
                    // is not set.
                    if (total < -64)
                        setAnimFrameIfIdle(pivot, i, 1, false);
                }
            }

            // variables 2 counts the wall-flagged points in contact. releaseCharge reads it
            // as "touching".
            if (active)
                getState().variables[2] = hitWalls;

            FixedVec2.release(rot);
        }
    }

    /**
     * Turns only the player, and only in phase 0. With attenuation 0, the inputs in state
     * variables 15 and 14 rotate the player about points 3 and 2 in opposite directions. Otherwise
     * dir is rotated by the angle target.posX >> 5. The method always returns false.
     */
    public final boolean steerVehicle(Vehicle pivot, int attenuation,
                                      FixedVec2 target,
                                      FixedVec2 dir)
    {
        if (pivot != getPlayer())
            return false;

        if (pivot.phase != 0)
            return false;

        if (attenuation == 0)
        {
            final PlayerStats stats =
                    getState();

            final int[] params =
                    stats.variables;

            // The inputs are scaled by 204/1024, about 0.2: 1000 becomes 199.
            applySteering(pivot, target, dir, params[15] * 204 >> 10, 1, 3);
            applySteering(pivot, target, dir, params[14] * 204 >> 10, -1, 2);
        }
        else
        {
            final FixedVec2 scratch2 = FixedVec2.obtain();

            scratch2.setAngle(target.posX >> 5);

            dir.rotateOther(scratch2);

            FixedVec2.release(scratch2);
        }

        return false;
    }

    /**
     * Rotates target about the vehicle's point outer by an angle taken from input, and rotates dir
     * by the same offset. An input of zero or less does nothing.
     */
    private void applySteering(Vehicle pivot, FixedVec2 target,
                                FixedVec2 dir, int input, int bias, int outer)
    {
        if (input > 0)
        {
            final FixedVec2 offset = FixedVec2.obtain();

            int amount = input;

            // At 0x8CC (2252) and above, odd ticks lose 512. Example: 2560 becomes 2048 on odd
            // ticks, an angle of 64 times -bias; on even ticks the angle is 2560 >> 5 = 80 times
            // -bias.
            if (input >= 0x8CC && (tick & 1) != 0)
                amount -= 512;

            offset.setAngle(-(amount >> 5) * bias);

            final FixedVec2 scratch2 = FixedVec2.obtain();

            pivot.readPoint(outer, scratch2);

            // Subtracting, rotating and adding back makes the rotation turn about the pivot point
            // instead of the origin.
            target.subtract(scratch2);
            offset.rotateInto(target);
            target.add(scratch2);
            dir.rotateOther(offset);

            FixedVec2.release(scratch2);
            FixedVec2.release(offset);
        }
    }

    /**
     * Only vehicles with flag bit 1 publish their trail points to navigator 1.
     */
    public final void tickVehicle(Vehicle pivot)
    {
        if ((pivot.flags & 1) != 0)
            pushTrailPoints(pivot);
    }

    /**
     * Packs the (x, y) of every point with kind bit 1 into trailPoints as pairs. setLevelParams
     * sizes trailPoints for the longest vehicle. These points become navigator 1's moving surface.
     */
    private void pushTrailPoints(Vehicle pivot)
    {
        if ((pivot.flags & 1) == 0)
            return;

        final int[] room =
                trailPoints;

        final FixedVec2 scratch1 = FixedVec2.obtain();

        final int count = pivot.pointCount();
        final int[] kinds = pivot.kinds;

        int limit = 0;

        for (int i = 0; i < count; ++i)
        {
            final int flags =
                    kinds[i];

            if ((flags & 1) != 0)
            {
                pivot.readPoint(i, scratch1);

                room[0 + limit] = scratch1.posX;
                room[1 + limit] = scratch1.posY;

                limit += 2;
            }
        }

        FixedVec2.release(scratch1);

        final Navigator pNav =
                nav[1];

        final int slot = getSlot(pivot);

        // limit counts ints, so half of it is the point count. The slot's unitCooldowns row is
        // passed along with the points.
        pNav.setPoints(room, limit >> 1, unitCooldowns[slot]);
    }

    /**
     * Ends the player's ride; other vehicles are ignored. Unless the vehicle is in phase 1,
     * exitUnit is called with zero speed, or, when soft is set, with half the current speed and y
     * negated. The phase is read again after exitUnit, and in phase 1 the impact is added to the
     * distance.
     */
    private void stopVehicle(Vehicle pivot, boolean soft)
    {
        final PlayerStats z =
                getState();

        if (pivot == getPlayer())
        {
            if (pivot.phase != 1)
            {
                int x = 0, y = 0;

                if (soft)
                {
                    final FixedVec2 s1 =
                            FixedVec2.obtain();

                    pivot.readSpeed(s1);

                    // Example: a speed of (300, -200) gives (150, 100).
                    x = s1.posX * 50 / 100;
                    y = -(s1.posY * 50) / 100;

                    FixedVec2.release(s1);
                }

                exitUnit(z, x, y);
            }

            if (pivot.phase == 1)
                z.addDistance(pivot.impact());

            onCommand(45, 1);
        }
    }

    /**
     * Sets follow to (wx, wy), with wy capped at roofY, the camera centre at which the bottom of
     * the view meets the lowest visible ground below wx. A negative wx is treated as 0 for the
     * ground lookup.
     */
    private void centerCamera(int wx, int wy)
    {
        final int groundBottom = ground.maxVisibleBottom
                (toPixels(Math.max(0, wx)));

        int viewHeight = horizonY;

        // On menu state 1 with screen 5, the view height comes from layout[42] instead of
        // horizonY; updateViewport makes the same choice.
        if (GameSettings.getMenuState() == 1 &&
                GameSettings.getScreen() == 5)
        {
            viewHeight = layout[42];
        }

        final int roofY =
            toFixed(groundBottom - (viewHeight >> 1));

        // This has the same effect as setting wy to roofY.
        if (wy > roofY)
            wy -= wy - roofY;

        follow.setXY(wx, wy);
    }

    private void setCameraTarget(int wx, int wy)
    {
        camera.setXY(wx, wy);
    }

    /**
     * Moves camera toward follow with weight 256, then rebuilds the viewport from the new camera
     * position.
     */
    private void easeCamera()
    {
        camera.lerpTowards(follow, 256);

        updateViewport();
    }

    /**
     * Builds a viewport centred on camera, one screen wide and viewHeight tall in fixed units,
     * then clamps it to bounds.
     */
    private void updateViewport()
    {
        final int x0 = camera.posX;
        final int y0 = camera.posY;

        int viewHeight = horizonY;

        if (GameSettings.getMenuState() == 1 &&
                GameSettings.getScreen() == 5)
        {
            viewHeight = layout[42];
        }

        final int left = x0 - toFixed(GraphicsUtil.getWidth() >> 1);
        final int top = y0 - toFixed(viewHeight >> 1);

        Lookup.setRect(viewport, left,
                    top, toFixed(GraphicsUtil.getWidth()), toFixed(viewHeight));

        Lookup.clampRect(viewport, bounds);
    }

    /**
     * The camera target is the player's origin plus a lead from its speed and an optional offset
     * for the phase. instant snaps the camera to the target, as at level start; otherwise the
     * target goes through centerCamera's ground cap and the camera eases toward it.
     */
    private void updateCamera(boolean instant)
    {
        final Vehicle player =
                getPlayer();

        // extra camera offset configured per difficulty
        int fx = 0, fy = 0;

        // Column 5 of the table 177 row for the phase names a row of table 138; -1 means no
        // offset. The pixel values are shifted by VEC_SHIFT_BITS rather than converted with
        // toFixed.
        final int row = Lookup.value(177, getPhase(), 5);

        if (row != -1)
        {
            fx = Lookup.value(138, row, 0) << VEC_SHIFT_BITS;
            fy = Lookup.value(138, row, 1) << VEC_SHIFT_BITS;
        }

        final FixedVec2 p1 = FixedVec2.obtain();
        final FixedVec2 s1 = FixedVec2.obtain();

        player.readOrigin(p1);
        player.readSpeed(s1);

        // Speed lead: x is multiplied by 13500/1024 (about 13.2) and y by 7500/1024 (about 7.3),
        // so the camera looks further ahead sideways than vertically.
        s1.posX *= 13500;
        s1.posX >>= VEC_SHIFT_BITS;

        s1.posY *= 7500;
        s1.posY >>= VEC_SHIFT_BITS;

        // The lead is limited to half the view minus 12 pixels. Example: a 240-pixel-wide screen
        // allows at most 108 pixels either way.
        final int maxX =
            (GraphicsUtil.getWidth() >> 1) - 12,
            maxY =
            (horizonY >> 1) - 12;

        final int qx =
                toPixels(s1.posX),
            qy =
                toPixels(s1.posY);

        final int cx =
            GraphicsUtil.clamp(qx, -maxX, maxX),
            cy =
                GraphicsUtil.clamp(qy, -maxY, maxY);

        s1.posX = toFixed(cx);

        s1.posY = toFixed(cy);

        p1.add(s1);

        p1.addXY(fx, fy);

        if (instant)
        {
            setCameraTarget(p1.posX, p1.posY);

            updateViewport();
        }
        else
        {
            centerCamera(p1.posX, p1.posY);

            easeCamera();
        }

        FixedVec2.release(s1);
        FixedVec2.release(p1);
    }

    /**
     * At level start the camera snaps to the player, and the player is then refreshed.
     */
    public final void onLevelStarted()
    {
        updateCamera(true);
        refreshPlayer();
    }

    public final void applyPointForce(int index, FixedVec2 pt)
    {
        final Vehicle p =
                getPlayer();

        p.push(index, pt);
    }

    /**
     * Writes the aim direction into params 11 and 12 and returns the host index, or -1. With a
     * host and outside warmup, the aim is the unit vector from the player to the host; if the
     * cross product is negative, the host is dropped and params 11 and 12 keep their old values.
     * Otherwise the aim is the player's dir rotated by -maxPush.
     */
    public final int updateAim(int[] params, int maxPush)
    {
        int host = params[16];

        if (host >= 0 && !isWarmup())
        {
            final Vehicle player =
                    getPlayer();

            final Vehicle dom =
                    vehicles[host];

            final FixedVec2 s1 = FixedVec2.obtain();

            s1.setDifference(dom.anchor, player.anchor);
            s1.normalize();

            // The sign of this 2D cross product tells which side of dir the host lies on.
            final int crossZ = player.dir.posY * s1.posX -
                player.dir.posX * s1.posY;

            if (crossZ < 0)
            {
                params[16] = -1;
                host = -1;
            }
            else
            {
                params[11] = s1.posX;
                params[12] = s1.posY;
            }

            FixedVec2.release(s1);
        }
        else
        {
            final Vehicle p = getPlayer();

            maxPush = -maxPush;

            final FixedVec2 s1 =
                    FixedVec2.obtain();

            s1.setAngle(maxPush);

            s1.rotateOther(p.dir);

            params[11] = s1.posX;
            params[12] = s1.posY;

            FixedVec2.release(s1);
        }

        return host;
    }

    /**
     * Pushes point 3 when dist is positive and point 2 otherwise, along (maxPush, dir.posY)
     * normalised and scaled by dist.
     */
    public final void applyThrust(int dist, int maxPush)
    {
        final Vehicle p =
                getPlayer();

        final FixedVec2 s1 =
                FixedVec2.obtain();

        p.readOrigin(s1);

        final FixedVec2 dir = p.dir;

        final FixedVec2 s2 =
                FixedVec2.obtain();

        s2.setXY(maxPush, dir.posY);

        s2.normalize();

        s2.scale(dist);

        if (dist > 0)
            p.push(3, s2);
        else
            p.push(2, s2);

        FixedVec2.release(s2);
        FixedVec2.release(s1);
    }

    /**
     * Applies sideways pushes perpendicular to dir, scaled by the beam value and by 4096: beamIn
     * goes to point 2 and beamOut to point 3. When only one beam is non-zero, the push has
     * positive y and the vehicle is touching, y is negated and the push goes to the other point.
     */
    public final void releaseCharge(int beamIn, int beamOut)
    {
        final Vehicle p = getPlayer();

        // State variable 2 holds moveAll's count of wall-flagged contacts.
        final boolean touching = getState().variables[2] > 0;

        final FixedVec2 s1 = FixedVec2.obtain();

        if (beamIn != 0)
        {
            s1.copyFrom(p.dir);

            s1.perpendicular();
            s1.scale(beamIn);
            s1.scale(4096);

            if (s1.posY > 0 && touching && beamOut == 0)
            {
                s1.posY *= -1;

                p.push(3, s1);
            }
            else
                p.push(2, s1);
        }

        if (beamOut != 0)
        {
            s1.copyFrom(p.dir);
            s1.perpendicular();
            s1.scale(beamOut);
            s1.scale(4096);

            if (s1.posY > 0 && touching && beamIn == 0)
            {
                s1.posY *= -1;

                p.push(2, s1);
            }
            else
                p.push(3, s1);
        }

        FixedVec2.release(s1);
    }

    /**
     * slotBase is set by buildGradedVehicles to the graded slot count plus one, and stays 0 when
     * the level has no grade table.
     */
    public final int unitCount() { return slotBase; }

    public final void getOrientation(FixedVec2 pt)
    {
        pt.copyFrom(getPlayer().dir);
    }

    public final void getCurrentPosition(FixedVec2 pt)
    {
        getPlayer().readOrigin(pt);
    }

    public final void getPreviousPosition(FixedVec2 pt)
    {
        getPlayer().writeAnchor(pt);
    }

    public final void getUnitPoint(int unit, int point,
                                   FixedVec2 pt)
    {
        vehicles[unit].readPoint(point, pt);
    }

    public final void getPreviousPoint(int index, FixedVec2 pt)
    {
        getPlayer().readOffset(index, pt);
    }

    public final int getUnitRadius(int i)
    {
        return vehicles[i].size;
    }

    public final void getVelocity(FixedVec2 pt)
    {
        getPlayer().readSpeed(pt);
    }

    public final void getPointVelocity(int index, FixedVec2 pt)
    {
        getPlayer().readSpeedAt(index, pt);
    }

    public final int getSpeed()
    {
        return getPlayer().speedLength();
    }

    public final int getUnitStatus(int i)
    {
        return vehicles[i].phase;
    }

    public final void alignUnit(int srcIdx, int dstIdx, int count)
    {
        vehicles[srcIdx].follow(vehicles[dstIdx], count);
    }

    public final void placeUnitBeside(int src, int i, int off)
    {
        vehicles[src].linkTo(vehicles[i], off);
    }

    public final boolean isUnitVisible(int i)
    {
        return vehicles[i].marked;
    }

    public final boolean needsRespawn(int i)
    {
        return vehicles[i].breaksDown;
    }

    public final boolean isUnitOccupied(int i)
    {
        return vehicles[i].isBusy();
    }

    public final boolean isUnitActive(int i)
    {
        return vehicles[i].engaged;
    }

    public final void attachUnit(int src, int dst, int a, int b, int c, int d, int e)
    {
        vehicles[src].attach(vehicles[dst], a, b, c, d, e);
    }

    /**
     * One-time setup before any level: the sprite layer, the effect pool, an 8-entry
     * visibleIndices buffer, the banner state, the FixedVec2 pool call and the two navigators.
     * Every FixedVec2.obtain in this class is paired with a release in the same method.
     */
    public final void onInit()
    {
        layer = new SpriteLayer();
        layer.load(131);

        effects = new EffectPool(136);

        visibleIndices = new int[8];

        flashPos = new FixedVec2();
        bannerStartTick = -1;

        FixedVec2.pushPool(12);

        Vehicle.setScreen(this);
        Vehicle.setLimit(1500);

        nav = new Navigator[2];

        for (int i = 0; i < 2; ++i)
            nav[i] = new Navigator(false);
    }

    public final void setUnitProperty(int i, int navIndex, int thresh)
    {
        clampVehicleY(vehicles[i], navIndex, thresh);
    }

    /**
     * Lifts v so that its lowest point sits thresh above the surface that navigator i finds near
     * the origin. Example: a lowest point at y 500, a surface at 480 and thresh 10 move the
     * vehicle by -30. Nothing happens when no surface is found (Integer.MIN_VALUE) or the lowest
     * point is not below the surface.
     */
    private void clampVehicleY(Vehicle v, int i, int thresh)
    {
        final int count = v.pointCount();

        final FixedVec2 e = FixedVec2.obtain();

        v.readOrigin(e);

        // The search starts thresh above the origin.
        final int surfaceY = nav[i].nearest(e.posX, e.posY - thresh);

        FixedVec2.release(e);

        if (surfaceY == Integer.MIN_VALUE)
            return;

        int maxY = Integer.MIN_VALUE;

        final FixedVec2 p0 = FixedVec2.obtain();

        for (int n = 0; n < count; ++n)
        {
            v.readPoint(n, p0);

            if (p0.posY > maxY)
                maxY = p0.posY;
        }

        FixedVec2.release(p0);

        if (maxY > surfaceY)
        {
            final int dy = maxY - surfaceY;

            v.moveBy(0, -dy - thresh);
        }
    }

    private Vehicle getPlayer()
    {
        return vehicles[getActiveIndex()];
    }

    private static int getSlot(Vehicle v)
    {
        // Byte 1 holds the slot that createVehicle wrote. The mask gives 0..255 instead of a
        // signed byte value.
        return ((v.stateBytes[1] & 0x000000FF));
    }

    /**
     * Tapping the player ends the run. Tapping another vehicle activates it unless its kind byte
     * is negative, which spawnVehicles sets for attack units.
     */
    public final void onVehicleTapped(Vehicle u)
    {
        if (u == getPlayer())
        {
            final PlayerStats unit = getState();

            endRun(unit, 0, false);
        }
        else if (u.stateBytes[0] >= 0)
        {
            u.activate();
        }
    }

    /**
     * verticalOffset is moveAll's push and height is its slopeY. A negative slope result counts as
     * soft, which stopVehicle turns into a half-speed exit.
     */
    private void applyCollision(Vehicle v, int verticalOffset,
                                 int height)
    {
        final int a =
                v.impact();

        final byte base =
                v.stateBytes[0];

        final boolean soft = height < 0;

        if (checkImpact(a, base, verticalOffset < 0,
                   soft))
        {
            stopVehicle(v, soft);
        }
    }

    /**
     * Checkpoint crossing. approachSide is 1 when idle, 0 when approaching from the left and 2 from
     * the right. A checkpoint counts as passed, firing checkpointEvent and marking it done, only
     * when the player reaches the far side of its midpoint. Checkpoint types 0 and 1 map to keys 9 and
     * 8. Other types stop processing.
     */
    public final void updateActor(PlayerStats unit)
    {
        final int trIndex =
                getState().variables[6];

        // Resolves the crossing armed earlier once variable 6 names a different checkpoint than
        // the pending one; the code further down then arms the new one.
        if (pendingCheckpoint != trIndex && pendingCheckpoint >= 0)
        {
            final FixedVec2 trPoint =
                    FixedVec2.obtain();

            loadTrackPoint(trPoint);

            final FixedVec2 uPoint =
                    FixedVec2.obtain();

            vehicles[unit.slot].readPosition(uPoint);

            if (approachSide == 0)
            {
                if (uPoint.posX >= trPoint.posX)
                {
                    unit.registerEvent(checkpointEvent, false);

                    Lookup.setFlag(checkpointDone, pendingCheckpoint, true);
                }
            }
            else if (approachSide == 2)
            {
                if (uPoint.posX <= trPoint.posX)
                {
                    unit.registerEvent(checkpointEvent, false);

                    Lookup.setFlag(checkpointDone, pendingCheckpoint, true);
                }
            }

            FixedVec2.release(uPoint);
            FixedVec2.release(trPoint);

            // Whether or not the crossing counted, the pending checkpoint is dropped and the side
            // is reset to idle.
            approachSide = 1;
            pendingCheckpoint = -1;
        }

        if (trIndex >= 0)
        {
            final int evtFlag = Lookup.value
                    (checkpointTrack, trIndex, 0);

            switch (evtFlag)
            {
                case 0:
                {
                    checkpointEvent = 9;

                    break;
                }

                case 1:
                {
                    checkpointEvent = 8;

                    break;
                }

                default:
                    return;
            }

            // Arms a checkpoint only when idle and not yet passed. The side comes from the
            // vehicle's start position measured against the checkpoint midpoint: at or left of it
            // means approaching from the left.
            if (approachSide == 1 && !Lookup.getBit(checkpointDone, trIndex))
            {
                pendingCheckpoint = trIndex;

                final FixedVec2 trPoint =
                        FixedVec2.obtain();

                loadTrackPoint(trPoint);

                final FixedVec2 uPoint =
                        FixedVec2.obtain();

                vehicles[unit.slot].readStartPosition(uPoint);

                if (uPoint.posX <= trPoint.posX)
                {
                    approachSide = 0;
                }
                else
                {
                    approachSide = 2;
                }

                FixedVec2.release(uPoint);
                FixedVec2.release(trPoint);
            }
        }
    }

    /**
     * Midpoint of the pending checkpoint box. Subtraction binds before the shift, so left 100 and
     * right 300 give 100 + (200 >> 1) = 200.
     */
    private void loadTrackPoint(FixedVec2 trPoint)
    {
        final int a = Lookup.value
                (checkpointTrack, pendingCheckpoint, 1);

        trPoint.posX = a + (Lookup.value
                (checkpointTrack, pendingCheckpoint, 3) - a >> 1);

        final int b = Lookup.value
                (checkpointTrack, pendingCheckpoint, 2);

        trPoint.posY = b + (Lookup.value
                (checkpointTrack, pendingCheckpoint, 4) - b >> 1);
    }

    /**
     * Passes the same step to vehicles and effects so that they advance together.
     */
    public final void interpolate(int step)
    {
        Vehicle.setTimeStep(step);
        EffectPool.setTimeStep(step);
    }

    /**
     * Counts down stateBytes 8 once per update, spending 64 each time, and deactivates the vehicle
     * when it reaches zero. Live effects move one tick before the pending marks are spawned.
     */
    public final void stepVehicles()
    {
        final Vehicle[] units =
                this.vehicles;

        if (units == null)
            return;

        stepTimers(units);
        settleVehicles(units);

        // Runs after settleVehicles has spawned the marks from this call.
        effects.step();

        for (final Vehicle v : units)
        {
            final byte[] state = v.stateBytes;

            int dt = state[8];

            if (dt > 0)
            {
                v.spend(64);

                if (--dt == 0)
                    v.setActive(false);

                state[8] = (byte)dt;
            }
        }
    }

    /**
     * Byte 7 counts down once per call while the vehicle is engaged; a disengaged vehicle has it
     * set to zero at once.
     */
    private void stepTimers(Vehicle[] units)
    {
        for (final Vehicle u : units)
        {
            final byte[] state = u.stateBytes;

            int v = state[7];

            if (v > 0)
            {
                if (!u.engaged)
                {
                    state[7] = 0;
                    continue;
                }

                // Every fourth count, sets a random part's animation to 3. Below 24 it sets 2 with
                // even chance, and below 12 always 2. A vehicle that breaks down disengages when
                // the timer runs out.
                if ((v & 3) == 0)
                {
                    final int part =
                            GraphicsUtil.randomInt(0, u.pointCount());

                    int qThresh = 3;

                    if (v < 12)
                    {
                        qThresh = 2;
                    }
                    else if (v < 24)
                    {
                        final int q =
                                GraphicsUtil.randomInt(0, 2);

                        if (q == 1)
                            qThresh = 2;
                    }

                    setAnimFrame(u, part, qThresh);
                }

                // Example: 20 is a multiple of 4 and below 24, so a random part gets 2 or 3 by
                // coin flip, and the timer then becomes 19.
                state[7] = (byte)--v;

                if (v == 0 && u.breaksDown)
                    u.engaged = false;
            }
        }
    }

    /**
     * Turns each positive per-point mark in flagsFor(0) into an effect at that point's position
     * and speed, both scaled to 3/4, then clears the mark so it spawns only once. setAnimFrame,
     * spawnEffect and emitEffect write these marks.
     */
    private void settleVehicles(Vehicle[] units)
    {
        final FixedVec2 v0 = FixedVec2.obtain();
        final FixedVec2 v1 = FixedVec2.obtain();

        for (final Vehicle u : units)
        {
            final byte[] flags = u.flagsFor(0);

            for (int i = flags.length; --i >= 0; )
            {
                final byte mark = flags[i];

                if (mark <= 0)
                    continue;

                u.readPoint(i, v0);
                u.readSpeedAt(i, v1);

                shrinkVec(v0);
                shrinkVec(v1);

                effects.spawn(mark, v0, v1);

                flags[i] = 0;
            }
        }

        FixedVec2.release(v1);
        FixedVec2.release(v0);
    }

    private static void setAnimFrame(Vehicle u, int part, int flag)
    {
        final byte[] flags =
                u.flagsFor(0);

        flags[part] = (byte)flag;
    }

    /**
     * Writes only on even ticks. With anim set, it also leaves any existing non-zero mark in
     * place.
     */
    private void setAnimFrameIfIdle(Vehicle u, int part, int flag, boolean anim)
    {
        if ((tick & 1) != 0)
            return;

        if (anim && u.flagsFor(0)[part] != 0)
            return;

        setAnimFrame(u, part, flag);
    }

    /**
     * Creates the three layers only if they do not exist yet, then sizes their viewports to the
     * current screen. reloadResources calls it, and a second call keeps the existing layers.
     */
    private void fitLayers()
    {
        final boolean exist = sky != null;

        if (!exist)
        {
            sky = new SkyLayer();
            ground = new TileMap();
            foreground = new TileLayer();
        }

        if (layout == null)
            layoutAll();

        // layout[34] is subtracted from the screen height, so horizonY is the height left above
        // that strip.
        horizonY = GraphicsUtil.getHeight() -
                layout[34];

        sky.setViewport(0, 0, GraphicsUtil.getWidth(), horizonY);
        ground.setViewport(0, 0, GraphicsUtil.getWidth(), horizonY);
        foreground.setViewport(0, 0, GraphicsUtil.getWidth(), horizonY);
    }

    /**
     * Loads level i from table 323 and its world from table 322. It resets the row windows, marks,
     * vehicles, navigators and camera limits. Vehicles are built before trailPoints and
     * unitCooldowns are sized from them.
     */
    public final void setLevelParams(int i)
    {
        super.levelIndex = i;
        super.interruptible = false;

        // Short.MIN_VALUE makes the next scan in drawRow and drawRowLayered start at entry 0.
        decorPos.setXY(Short.MIN_VALUE, Short.MAX_VALUE);
        propPos.setXY(Short.MIN_VALUE, Short.MAX_VALUE);
        trailPos.setXY(Short.MIN_VALUE, Short.MAX_VALUE);

        // A new PlayerStats on each load; buildGradedVehicles then configures it from the first
        // graded vehicle.
        super.player = new PlayerStats(this);

        sky.release();
        ground.release();
        foreground.release();

        // Columns read from the table 323 row: 1 world, 2 grade, 3 pickups, 4 obstacles, 5
        // checkpoints, 6 boost zones, 7 the limits table dashTbl, 8 finish, 9 attack units.
        final int worldID =
        Lookup.value(323, i, 1), pickupTbl =
        Lookup.value(323, i, 3), obstacles =
        Lookup.value(323, i, 4), boostTbl =
        Lookup.value(323, i, 6), checkpointTbl =
        Lookup.value(323, i, 5), attackTbl =
        Lookup.value(323, i, 9), dashTbl =
        Lookup.value(323, i, 7), grade =
        Lookup.value(323, i, 2), finishTbl =
        Lookup.value(323, i, 8);

        final int groundMap =
                Lookup.value(322, worldID, 1),
                foregroundMap =
                Lookup.value(322, worldID, 2);

        decorRow =
                Lookup.value(322, worldID, 3);
        propRow =
                Lookup.value(322, worldID, 4);
        zoneRow =
                Lookup.value(322, worldID, 5);
        trailRow =
                Lookup.value(322, worldID, 6);

        checkpointTrack = checkpointTbl;
        pickupTrack = pickupTbl;
        obstacleTrack = obstacles;
        boostTrack = boostTbl;
        finishTrack = finishTbl;

        // Checkpoints and pickups start armed. checkpointDone and boostMarks start clear: nothing
        // has been passed or entered yet.
        checkpointMarks = checkpointTbl >= 0
                ? Lookup.newBitSet
                (Lookup.count(checkpointTbl), true) : null;

        checkpointDone = checkpointTbl >= 0
                ? Lookup.newBitSet
                (Lookup.count(checkpointTbl), false) : null;

        pickupMarks = pickupTbl >= 0
                ? Lookup.newBitSet
                (Lookup.count(pickupTbl), true) : null;

        obstacleMarks = obstacles >= 0
                ? Lookup.newBitSet
                (Lookup.count(obstacles), true) : null;

        boostMarks = boostTbl >= 0
                ? Lookup.newBitSet
                (Lookup.count(boostTbl), false) : null;

        // An obstacle starts armed unless flag 50 is set for its key; a column 4 value of 1 keeps
        // it armed either way.
        if (obstacles >= 0)
        {
            final int objectCount =
                    Lookup.count(obstacles);

            for (int m = 0; m < objectCount; ++m)
            {
                final int key = Lookup.value(obstacles, m, 3);

                final boolean killer =
                        Lookup.value(obstacles, m, 4) == 1;

                final boolean mark = !GameSettings.getFlag(50, key) ||
                        killer;

                Lookup.setFlag(obstacleMarks, m, mark);
            }
        }

        // Navigator 0 follows the ground map and navigator 1 the foreground map; the two calls
        // differ only in their last argument.
        nav[0].configure(groundMap, 32,
                            toFixed(32),
                            95, 0, 1, false, true);

        nav[1].configure(foregroundMap, 32,
                            toFixed(32),
                            95, 0, 1, false, false);

        final int skyTbl =
                Lookup.value(322, worldID, 0);

        // Example: a sky value of 400 with 10 entries in table 41 gives groundY = 280.
        final int topHi = Lookup.value(skyTbl, 0, 1)
                - (Lookup.count(41) * 12);

        sky.loadLayer(38, -1);

        groundY = topHi;

        sky.setFrames(41, 0, 0, 10);

        ground.setMapId(38);
        ground.loadTiles(groundMap, 32);

        foreground.setMapId(38);
        foreground.loadLayer(foregroundMap, 32);

        vehicles =
        null;
        slotBase =
        0;

        // The array holds the graded slot count, then one extra slot, then one slot per attack
        // entry.
        final int gradeSize =
                grade >= 0 ? slotCount(grade) : 0;

        // One extra slot follows the graded vehicles, for the vehicle made at the end of
        // buildGradedVehicles. The attack units come after that.
        final int slot = gradeSize + 1;

        final int attackSize =
                attackTbl >= 0 ? Lookup.count(attackTbl) : 0;

        final int count = slot + attackSize;

        vehicles = new Vehicle[count];
        unitState = new byte[count][];

        // The graded vehicles are built first, so slotBase is known before spawnVehicles starts
        // filling from it.
        buildGradedVehicles(getState(), grade);

        spawnVehicles(attackTbl, 165);

        unitCooldowns =
        new int[count][3];

        // trailPoints is sized for the vehicle with the most points, at two ints per point, so
        // pushTrailPoints fits any vehicle.
        int maxTrailSize =
               0;

        for (int u = 0; u < count; ++u)
        {
            final int len =
                    vehicles[u].pointCount();

            if (len > maxTrailSize)
                maxTrailSize = len;
        }

        trailPoints =
         new int[maxTrailSize * 2];

        effects.reset();

        visibleCount =
        0;

        zoneShapes =
        null;

        if (zoneRow >= 0)
        {
            final int rows =
                    Lookup.count(zoneRow);

            zoneShapes = new byte[rows];

            for (int j = 0; j < rows; ++j)
            {
                // The zone's shape is found by its column 0 in table 184. A zone with no matching
                // row is a box.
                final int index = Lookup.findRow(184, 0, Lookup.value(zoneRow, j, 0));

                byte value = 0;

                if (index >= 0)
                    value = (byte)Lookup.value(184, index, 1);

                zoneShapes[j] = value;
            }
        }

        // The bounds come from the ground map in pixels and are converted to fixed point before
        // the limits below use them.
        ground.copyBounds(bounds);

        activeMode = Lookup.newBitSet(Lookup.count(179), false);
        toFixedAll(bounds);

        // With a limits table, rows 0 and 1 give the horizontal limits in pixels. Otherwise the
        // limits lie half a screen in from each side of the bounds.
        if (dashTbl >= 0)
        {
            minX = toFixed(Lookup.value(dashTbl, 0, 0));
            maxX = toFixed(Lookup.value(dashTbl, 1, 0));
        }
        else
        {
            minX = bounds[0] + toFixed(GraphicsUtil.getWidth() >> 1);
            maxX = bounds[2] - toFixed(GraphicsUtil.getWidth() >> 1);
        }

        // Reversed limits are swapped so that minX <= maxX for moveAll's clamping and for the pan.
        if (minX > maxX)
        {
            final int v = minX;
            minX = maxX;
            maxX = v;
        }

        panMinX = minX;
        panMaxX = maxX;

        panX = panMinX;
        // The pan starts at the left limit and moves right by 3744 per drawLevel call.
        panStep = 3744;

        // This is set after toFixedAll, because toFixed of Integer.MIN_VALUE would overflow. It
        // puts the top limit as low as an int allows.
        bounds[1] = Integer.MIN_VALUE;
    }

    /**
     * Creates attack units from slotBase onward. Each gets kind byte -1, is placed on navigator
     * 0's surface and starts inactive. An entry with a negative column 0 leaves its slot empty,
     * and the scan moves on.
     */
    private void spawnVehicles(int set, int sprite)
    {
        if (set < 0)
            return;

        final int count =
                Lookup.count(set);

        final FixedVec2 rel =
                FixedVec2.obtain();

        int slot = this.slotBase;

        for (int i = 0; i < count; ++i)
        {
            final int f =
                    Lookup.value(set, i, 0);

            if (f < 0)
            {
                ++slot;

                continue;
            }

            rel.setFromTable(set, i, 1);
            toFixedVec(rel);

            final Vehicle p = new Vehicle
                        (sprite, f);

            unitState[slot] = p.allocState(9);

            p.stateBytes[0] = -1;
            p.setRank(1);

            p.setPosition(rel);
            // Called after setPosition, so the lift onto the ground uses the new position.
            clampVehicleY(p, 0, 0);
            p.setActive(false);

            vehicles[slot++] = p;
        }

        FixedVec2.release(rel);
    }

    /**
     * Builds the graded vehicles from index 0. The first one configures the player stats.
     * currentIndex marks the extra, disengaged vehicle added after them, which drawVehicleRings
     * skips.
     */
    private void buildGradedVehicles(PlayerStats stats, int tbl)
    {
        if (tbl < 0)
            return;

        final int count =
                Lookup.count(tbl);

        // slotBase comes from the grade table's full slot count plus one, even when rows are
        // skipped below as locked.
        slotBase = slotCount(tbl) + 1;

        int index = 0;

        for (int i = 0; i < count; ++i)
        {
            final int f = Lookup.value
                (tbl, i, 0);

            final int flag = Lookup.value
                (182, f, 0);

            // Locked rows are skipped and do not take an index.
            if (!isSlotUnlocked(flag))
                continue;

            final Vehicle p =
                    createVehicle(flag, index);

            p.setOffset(toFixed(Lookup.value(tbl, i, 1)), toFixed(Lookup.value(tbl, i, 2)));

            // A non-zero column 6 in the table 177 row for this kind lifts the vehicle onto the
            // ground surface.
            if (Lookup.value(177, flag, 6) != 0)
                clampVehicleY(p, 0, 0);

            vehicles[index] = p;

            if (index == 0)
            {
                stats.setConfig(flag, 0, createVariables(flag));
            }

            ++index;
        }

        currentIndex =
        index;

        final Vehicle d =
                createVehicle(0, index);

        // The extra vehicle is created disengaged, and drawVehicleRings skips its slot.
        d.engaged = false;

        vehicles[index] = d;
    }

    /**
     * State byte 0 holds the kind and byte 1 the slot. getSlot reads byte 1 to pick
     * unitCooldowns.
     */
    private Vehicle createVehicle(int mask, int index)
    {
        final int f =
                Lookup.value(177, mask, 0);

        final int effectMask =
                Lookup.value(177, mask, 1);

        final int sprite = 165;

        final Vehicle p = new Vehicle
                    (sprite, f, effectMask);

        // Nine state bytes. Besides bytes 0 and 1, moveAll writes byte 2, drawVehicleRings reads
        // byte 4, stepTimers counts byte 7 and stepVehicles counts byte 8.
        final byte[] padding = p.allocState(9);

        padding[0] = (byte)mask;
        padding[1] = (byte)index;

        unitState[index] = padding;

        p.setRank(1);

        return p;
    }

    /**
     * Stores val as the pending mark for part index of the player; settleVehicles later spawns it
     * as an effect.
     */
    public final void spawnEffect(int index, int val)
    {
        final Vehicle p =
                getPlayer();

        setAnimFrame(p, index, val);
    }

    public final void emitEffect(int index, int animType, boolean b)
    {
        final Vehicle p =
                getPlayer();

        setAnimFrameIfIdle(p, index, animType, b);
    }

    public final void detachUnit(int i)
    {
        vehicles[i].deactivate();
    }

    public final void setUnitVisible(int i, boolean v)
    {
        vehicles[i].setActive(v);
    }

    public final void setUnitCollidable(int i, boolean value)
    {
        vehicles[i].pinned = value;
    }

    public final void setUnitEnabled(int i, boolean v)
    {
        vehicles[i].engaged = v;
    }

    public final void setUnitDelay(int i, int delay)
    {
        vehicles[i].busyTicks = delay;
    }

    public final void respawnUnit(int index)
    {
        vehicles[index].activate();
    }

    public final void blendAnimation(int index, int from, int to, int blend, int speed)
    {
        vehicles[index].blendAnimation(from, to, blend, speed);
    }

    public final void addUnitVelocity(int index, int vx, int vy, int scale)
    {
        // vx and vy are scaled by scale/1024: vx 200 with scale 512 adds 100.
        vehicles[index].addSpeed((vx * scale) >> VEC_SHIFT_BITS,
                                (vy * scale) >> VEC_SHIFT_BITS);
    }

    /**
     * Negative indices are ignored. Otherwise the row's activeMode bit decides whether drawDecals
     * shows it.
     */
    public final void setEffectVisible(int index, boolean v)
    {
        if (index < 0)
            return;

        Lookup.setFlag(activeMode, index, v);
    }

    /**
     * Steers toward p while keeping the current direction.
     */
    public final void setNextPosition(FixedVec2 p)
    {
        final Vehicle v = getPlayer();

        v.steer(p, v.dir, v.anchor, v.dir);
    }

    public final void setPositionAndOrientation(FixedVec2 a, FixedVec2 b)
    {
        final Vehicle v = getPlayer();

        v.steer(a, b, v.anchor, v.dir);
    }

    public final void setOrientation(FixedVec2 pt)
    {
        getPlayer().turnTo(pt);
    }

    public final void getUnitPosition(int unitIndex, FixedVec2 pt)
    {
        pt.copyFrom(vehicles[unitIndex].anchor);
    }

    public final void startAnimation(int index, int speed)
    {
        getPlayer().setFrameRange(index, speed);
    }

    public final void playAnimation(int unitIndex, int index, int speed)
    {
        vehicles[unitIndex].setFrameRange(index, speed);
    }

    public final int getValue(int cap)
    {
        return 0;
    }

    public final boolean isSpinning()
    {
        return true;
    }

    /**
     * Clears the marks of obstacles whose keys are now flagged in setting 50 (unless column 4 is
     * 1) and of keys whose hint has been shown. It only clears, so a mark cleared earlier stays
     * cleared.
     */
    public final void prepareFrame()
    {
        if (obstacleTrack >= 0)
        {
            final int objectCount =
                    Lookup.count(obstacleTrack);

            for (int m = 0; m < objectCount; ++m)
            {
                final int key = Lookup.value(obstacleTrack, m, 3);

                final boolean killer =
                        Lookup.value(obstacleTrack, m, 4) == 1;

                final boolean mark = Lookup.getBit(obstacleMarks, m) &&
                        (!GameSettings.getFlag(50, key) || killer) &&
                        !wasHintShown(key);

                Lookup.setFlag(obstacleMarks, m, mark);
            }
        }
    }

    /**
     * Clears flag 50 for obstacle i's key and re-arms its mark. prepareFrame then re-checks all
     * marks, which clears this one again if its hint was shown, and the settings are saved.
     */
    public final void enterLevel(int i)
    {
        GameSettings.setUnlocked(50, Lookup.value(obstacleTrack, i, 3), false);

        Lookup.setFlag(obstacleMarks, i, true);

        prepareFrame();
        GameSettings.save();
    }

    /**
     * Turns a failure into a finish when the player's tail lies inside the finish window. The
     * finish-table rows whose column 0 is 4 and 5 give the centre and a second x whose distance
     * from the centre sets the half-width. Without a finish table or either row, d is returned
     * unchanged.
     */
    public final int resolveFailure(int d)
    {
        if (finishTrack == -1)
            return d;

        final FixedVec2 pos = FixedVec2.obtain();

        vehicles[getActiveIndex()].
                copyTail(pos);

        final int mReg = Lookup.findRow(finishTrack, 0, 4);
        final int uReg = Lookup.findRow(finishTrack, 0, 5);

        int event = d;

        if (mReg != -1 && uReg != -1)
        {
            final int mLimX = Lookup.value(finishTrack, mReg, 1);
            final int mLimY = Lookup.value(finishTrack, mReg, 2);

            final int uLimX = Lookup.value(finishTrack, uReg, 1);

            final int w = Math.abs(mLimX - uLimX);

            // Example: a centre x of 500 and a second x of 460 give w = 40, so x from 460 to 540
            // passes; y must lie from mLimY - 20 to mLimY + 30.
            if (pos.posX >= mLimX - w && pos.posX <= mLimX + w)
            {
                if (pos.posY <= mLimY + 30 && pos.posY >= mLimY - 20)
                {
                    // extra records how far the tail was from the centre x at the finish.
                    getState().extra = Math.abs(mLimX - pos.posX);
                    getState().finished = true;

                    event = 1;
                }
            }
        }

        FixedVec2.release(pos);

        return event;
    }

    /**
     * Builds a bitmask from the table 182 value of each row in level i's grade table. Example:
     * rows mapping to 0 and 3 give 9. Java reduces shift counts to 0..31.
     */
    public final int getLevelMask(int i)
    {
        if (i == -1)
            return 0;

        final int tbl = Lookup.value(323, i, 2);

        if (tbl == -1)
            return 0;

        int mask = 0;

        final int count = Lookup.count(tbl);

        for (int node = 0; node < count; ++node)
            mask |= (1 << Lookup.value(182, Lookup.value(tbl, node, 0), 0));

        return mask;
    }

    public final void onStart()
    {
        updateCamera(true);
    }

    public final void setUnitPosition(int i, FixedVec2 pt)
    {
        vehicles[i].setPosition(pt);
    }

    /**
     * A level counts as enabled when its finish table exists and has a row whose column 0 is 4,
     * the same row that resolveFailure uses.
     */
    public final boolean isLevelEnabled(int i)
    {
        final int tbl = Lookup.value(323, i, 8);

        if (tbl < 0)
            return false;

        return Lookup.findRow(tbl, 0, 4) >= 0;
    }

    // draws a pulsing ellipse around every other visible vehicle
    private void drawVehicleRings(Graphics g)
    {
        final FixedVec2 stage = FixedVec2.obtain();

        final int count = vehicles.length;

        for (int i = 0; i < count; ++i)
        {
            // Skips the slot of the extra vehicle and any vehicle whose state byte 4 is non-zero.
            if (i == currentIndex)
                continue;

            final Vehicle u =
                    vehicles[i];

            if (u.stateBytes[4] != 0)
                continue;

            // Column 9 of the table 177 row for the vehicle's kind picks the point to centre on;
            // -1 uses the vehicle position.
            final int mark = Lookup.value(177,
                    u.stateBytes[0], 9);

            if (mark > -1)
                u.readPositionAt(mark, stage);
            else
                u.readPosition(stage);

            // delta grows by 32 per tick and is the start angle of the highlight arc, in degrees
            // as Graphics.drawArc takes them.
            final int delta = tick << 5;

            // majorDim = toPixels(17408) = (17 * 768) >> 10 = 12 pixels. The minor axis is 12 *
            // (sin + 1024) >> 11, so a sin value of 0 gives 6.
            final int majorDim = toPixels(17408),
                    minorDim = majorDim * (GraphicsUtil.sin
                            (delta << 2) + 1024) >> 11;

            final int x = stage.posX - (majorDim >> 1),
                      y = stage.posY - (minorDim >> 1);

            g.setColor(0xFF0058C0);

            // A full outline first, then a 60-degree bright arc that moves round it with the tick.
            g.drawArc(x, y, majorDim, minorDim, 0, 359);

            g.setColor(0xFF00DFFF);

            g.drawArc(x, y, majorDim, minorDim, delta, 60);
        }

        FixedVec2.release(stage);
    }

    /**
     * Converts fixed point to pixels at 3/4 scale, dropping the fraction first: 102400 (100.0)
     * gives 75, and anything below 1024 gives 0.
     */
    public final int toPixels(int x)
    {
        return ((x >> VEC_SHIFT_BITS) *
            768) >> VEC_SHIFT_BITS;
    }

    /**
     * Computes v - v/4 with a shift, so the quarter rounds toward negative infinity: 100 gives 75
     * and -101 gives -75.
     */
    private static final int scaleThreeQuarters(int v)
    {
        return v - (v >> 2);
    }

    /**
     * Inverse of toPixels: pixels to 10-bit fixed point, undoing the 3/4 scale (1365 is about
     * 1024 * 4 / 3). Round trips lose a little, for example 3 px gives 4095 rather than 4096.
     */
    private static final int toFixed(int v) { return v * 1365; }

    private static final void toFixedVec(FixedVec2 vec)
    {
        vec.posX = toFixed(vec.posX);
        vec.posY = toFixed(vec.posY);
    }

    /**
     * Same conversion as toPixels, but static so it can be used in the static initialiser of
     * unitScale.
     */
    private static final int unitToScreen(int unitSize)
    {
        return (unitSize >> VEC_SHIFT_BITS) *
                768 >> VEC_SHIFT_BITS;
    }

    /**
     * Scales both coordinates to 3/4 in place without dropping fraction bits; effects are spawned
     * with positions scaled this way.
     */
    private static final void shrinkVec(FixedVec2 v)
    {
        v.posX = scaleThreeQuarters(v.posX);
        v.posY = scaleThreeQuarters(v.posY);
    }

    /**
     * Converts in place. Values beyond about 1.57 million overflow an int after the multiply.
     */
    private static final void toFixedAll(int[] arr)
    {
        for (int i = arr.length; --i >= 0; )
            arr[i] = toFixed(arr[i]);
    }
}
