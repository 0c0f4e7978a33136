package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A unit the player walks or rides: point masses kept at their distances by links, stepped once a
 * tick by release. A point's speed is its position less its previous one, so setting the previous
 * position sets the speed. Positions are world fixed point; the methods that say pixels give world
 * pixels.
 *
 * A model M (table 177 column 0) is three tables of units.txt. M has one row: reach in pixels, top
 * speed, heading from point, heading to point, traits (1 breaks down, 2 keeps its shape upright).
 * M+1 has a row a point: x and y in pixels, kind, part frame (-1 none), grip (the share of its
 * sliding speed a point keeps on a surface each tick, of 1024). M+2 has a row a link: point,
 * point. The kinds are the modes TrackScreen.moveAll reads (1 ground and moving surfaces, 2 zones,
 * 8 impact point, 16 counts as touching, 32 test only); 64 holds the point where the body was
 * placed. A body with three or more kind 1 points, in order round it, is a surface for others
 * while it is pinned and hangs on nothing.
 *
 * The screen is told (onVehicleTapped) when a body is lost, when a body that breaks down has
 * broken down, and when a walker has come to a stop.
 */
public final class Vehicle {

	/** Added to each point's downward speed every tick. A jump of speed 5200 rises 33 pixels. */
	private static final int GRAVITY = 300;
	/** Link passes a tick. */
	private static final int PASSES = 4;
	/** Pixels to world fixed point, as TrackScreen.toFixed. */
	private static final int PX = 1365;
	/** A walker slower than this across, on the ground, for REST_TICKS ticks has come to a stop. */
	private static final int REST = 1000;
	private static final int REST_TICKS = 40;

	private static TrackScreen screen;
	private static int limit;
	private static int timeStep = 1024;

	public FixedVec2 anchor = new FixedVec2();
	public FixedVec2 dir = new FixedVec2(1024, 0);
	public int size;
	public int flags;
	public Vehicle parent;
	public int[] kinds;
	public byte[] stateBytes;
	public int phase;
	public boolean engaged = true;
	public boolean pinned;
	public boolean breaksDown;
	public boolean marked = true;
	public int busyTicks;

	private final int count;
	private final FixedVec2[] cur;
	private final FixedVec2[] prev;
	private final int[] restX;
	private final int[] restY;
	/** Positions at the start of the tick, for drawing between ticks. */
	private final int[] lastX;
	private final int[] lastY;
	/** Positions before the collision pass. */
	private final int[] preX;
	private final int[] preY;
	/** Speeds the points took into the tick, before the links moved them. */
	private final int[] speedX;
	private final int[] speedY;
	/** Where kind 64 points are held. */
	private final int[] holdX;
	private final int[] holdY;
	private final int[] frames;
	private final int[] grip;
	private final int[] linkA;
	private final int[] linkB;
	private final int[] linkLength;
	private final byte[] marks;
	private final int top;
	private final int tail;
	private final int nose;
	private final int restDirX;
	private final int restDirY;
	private final int lowest;
	private final int surface;
	private final int basePhase;
	private final boolean upright;
	private final boolean wheeled;

	private int heldPoint;
	private int parentPoint;
	private int heldLength;
	private int force;
	private int floorY;
	private int spawnX;
	private int spawnY;
	private boolean placed;
	private boolean steered;
	private boolean wasEngaged;
	private boolean dropped;
	private boolean published;
	private boolean moved;
	private int anim = -1;
	private int animSpeed;
	private int animClock;
	private int wear;
	private int resting;
	/** The anchor at the start of the tick. */
	private final FixedVec2 start = new FixedVec2();
	private final FixedVec2 pose = new FixedVec2();
	private final FixedVec2 aim = new FixedVec2();
	private final FixedVec2 turn = new FixedVec2();
	private final FixedVec2 speed = new FixedVec2();

	public static void setScreen(final TrackScreen screen) {
		Vehicle.screen = screen;
	}

	/**
	 * A body that falls this many world units below the lowest place it touched is lost.
	 */
	public static void setLimit(final int units) {
		limit = units;
	}

	/** 1024 while ticking; after the ticks, the part of a tick to draw ahead of the last one. */
	public static void setTimeStep(final int step) {
		timeStep = step;
	}

	public Vehicle(final int sprite, final int model) {
		this(sprite, model, 0);
	}

	/** Frames are global frame ids, so sprite and effectMask are not needed. */
	public Vehicle(final int sprite, final int model, final int effectMask) {
		final int points = model + 1;
		final int links = model + 2;
		count = Lookup.count(points);
		final int reach = Lookup.value(model, 0, 0) * PX;
		// Reach squared over 1024, in long so it cannot overflow: a reach of 10 pixels is 13650
		// units, giving a size of 181955.
		size = (int) ((long) reach * reach >> 10);
		top = Lookup.value(model, 0, 1);
		tail = Lookup.value(model, 0, 2);
		nose = Lookup.value(model, 0, 3);
		final int traits = Lookup.value(model, 0, 4);
		breaksDown = (traits & 1) != 0;
		upright = (traits & 2) != 0;
		cur = new FixedVec2[count];
		prev = new FixedVec2[count];
		restX = new int[count];
		restY = new int[count];
		lastX = new int[count];
		lastY = new int[count];
		preX = new int[count];
		preY = new int[count];
		speedX = new int[count];
		speedY = new int[count];
		holdX = new int[count];
		holdY = new int[count];
		frames = new int[count];
		grip = new int[count];
		kinds = new int[count];
		marks = new byte[count];
		long sumX = 0;
		long sumY = 0;
		int all = 0;
		int shown = 0;
		for (int i = 0; i < count; i++) {
			cur[i] = new FixedVec2();
			prev[i] = new FixedVec2();
			restX[i] = Lookup.value(points, i, 0) * PX;
			restY[i] = Lookup.value(points, i, 1) * PX;
			sumX += restX[i];
			sumY += restY[i];
			kinds[i] = Lookup.value(points, i, 2);
			all |= kinds[i];
			shown += kinds[i] & 1;
			frames[i] = Lookup.value(points, i, 3);
			grip[i] = Lookup.value(points, i, 4);
		}
		// The rest shape is kept about its middle, which is the anchor.
		int low = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			// A model with no points fails here on division by zero.
			restX[i] -= (int) (sumX / count);
			restY[i] -= (int) (sumY / count);
			// y grows downward, so lowest is the largest rest y: how far the lowest point hangs
			// below the middle.
			low = Math.max(low, restY[i]);
		}
		lowest = low;
		surface = shown;
		// A model with any kind 64 point starts in phase 1, and activate and linkTo return it
		// there.
		basePhase = phase = (all & 64) != 0 ? 1 : 0;
		wheeled = (all & 16) != 0;
		final int n = Lookup.count(links);
		linkA = new int[n];
		linkB = new int[n];
		linkLength = new int[n];
		for (int l = 0; l < n; l++) {
			linkA[l] = Lookup.value(links, l, 0);
			linkB[l] = Lookup.value(links, l, 1);
			linkLength[l] = length(restX[linkB[l]] - restX[linkA[l]], restY[linkB[l]] - restY[linkA[l]]);
		}
		turn.setXY(restX[nose] - restX[tail], restY[nose] - restY[tail]);
		// A heading from a point to itself has no length, so (1024, 0) is used instead.
		if (tail == nose) {
			turn.setXY(1024, 0);
		}
		turn.normalize();
		// refresh measures dir against this rest heading, so the rest pose reads as heading (1024,
		// 0).
		restDirX = turn.posX;
		restDirY = turn.posY;
		place(0, 0);
	}

	public byte[] allocState(final int n) {
		stateBytes = new byte[n];
		return stateBytes;
	}

	/** Every body has rank 1; ranks do not change how a body moves. */
	public void setRank(final int rank) {
	}

	public void setPosition(final FixedVec2 pos) {
		place(pos.posX, pos.posY);
	}

	public void setOffset(final int x, final int y) {
		place(x, y);
	}

	/** Shown or hidden; a hidden body neither moves nor is drawn. */
	public void setActive(final boolean active) {
		marked = active;
	}

	/** Back in play where it was first placed, whole and still. */
	public void activate() {
		dropped = false;
		engaged = true;
		wasEngaged = true;
		marked = true;
		parent = null;
		phase = basePhase;
		wear = 0;
		for (int i = 0; i < count; i++) {
			marks[i] = 0;
		}
		if (placed) {
			place(spawnX, spawnY);
		}
	}

	/** Dropped from play: it moves on but cannot be boarded until activate. */
	public void deactivate() {
		dropped = true;
	}

	public int pointCount() {
		return count;
	}

	public void readPoint(final int i, final FixedVec2 out) {
		out.copyFrom(cur[i]);
	}

	/** Point i one tick back: its position less its speed. */
	public void readOffset(final int i, final FixedVec2 out) {
		out.copyFrom(prev[i]);
	}

	public void readSpeedAt(final int i, final FixedVec2 out) {
		out.setXY(cur[i].posX - prev[i].posX, cur[i].posY - prev[i].posY);
	}

	/** The mean speed of the points. */
	public void readSpeed(final FixedVec2 out) {
		long x = 0;
		long y = 0;
		for (int i = 0; i < count; i++) {
			x += cur[i].posX - prev[i].posX;
			y += cur[i].posY - prev[i].posY;
		}
		out.setXY((int) (x / count), (int) (y / count));
	}

	public void readOrigin(final FixedVec2 out) {
		out.copyFrom(anchor);
	}

	/** The anchor at the start of the last tick. */
	public void writeAnchor(final FixedVec2 out) {
		out.copyFrom(start);
	}

	/** The length of readSpeed. */
	public int speedLength() {
		readSpeed(speed);
		return length(speed.posX, speed.posY);
	}

	/** How hard the last point that moveAll pushed back ran into the surface. */
	public int impact() {
		return force;
	}

	/**
	 * Called by moveAll for a point it pushed; the push itself gives the direction, so axis is not
	 * needed. The point's speed against the push is the impact force.
	 */
	public void applyAt(final int i, final FixedVec2 axis) {
		final int dx = cur[i].posX - preX[i];
		final int dy = cur[i].posY - preY[i];
		final int len = length(dx, dy);
		if (len > 0) {
			// Only the speed against the push counts; a point moving away gives 0. When the point
			// was not moved, force keeps its earlier value.
			force = (int) Math.max(0, -((long) speedX[i] * dx + (long) speedY[i] * dy) / len);
		}
	}

	public void push(final int i, final FixedVec2 v) {
		prev[i].subtract(v);
	}

	/** Adds (dx, dy) to the speed of every point. */
	public void addSpeed(final int dx, final int dy) {
		for (int i = 0; i < count; i++) {
			prev[i].subtractXY(dx, dy);
		}
	}

	/**
	 * The body goes from refPos to pos over the next tick, turned from refDir to heading now.
	 */
	public void steer(final FixedVec2 pos, final FixedVec2 heading, final FixedVec2 refPos, final FixedVec2 refDir) {
		final int vx = pos.posX - refPos.posX;
		final int vy = pos.posY - refPos.posY;
		if (between(heading, refDir)) {
			rotate(turn.posX, turn.posY);
		}
		// prev is set so that the next integrate moves each point by (vx, vy) plus gravity. Kind
		// 64 points keep no speed.
		for (int i = 0; i < count; i++) {
			if ((kinds[i] & 64) == 0) {
				prev[i].setXY(cur[i].posX - vx, cur[i].posY - vy);
			}
		}
		steered = true;
		refresh();
	}

	/** Turns the body to heading, keeping its place and speed. */
	public void turnTo(final FixedVec2 heading) {
		if (between(heading, dir)) {
			rotate(turn.posX, turn.posY);
			refresh();
		}
	}

	/** Moves the whole body by (dx, dy), keeping its speed. */
	public void moveBy(final int dx, final int dy) {
		for (int i = 0; i < count; i++) {
			cur[i].addXY(dx, dy);
			prev[i].addXY(dx, dy);
			lastX[i] += dx;
			lastY[i] += dy;
			holdX[i] += dx;
			holdY[i] += dy;
		}
		start.addXY(dx, dy);
		floorY += dy;
		refresh();
	}

	/** Takes the speed of other, times k / 1024. */
	public void follow(final Vehicle other, final int k) {
		other.readSpeed(aim);
		final int vx = (int) ((long) aim.posX * k >> 10);
		final int vy = (int) ((long) aim.posY * k >> 10);
		for (int i = 0; i < count; i++) {
			if ((kinds[i] & 64) == 0) {
				prev[i].setXY(cur[i].posX - vx, cur[i].posY - vy);
			}
		}
	}

	/**
	 * Lets go and stands up with its lowest point on point side of other, at that point's speed;
	 * a negative side means other's middle.
	 */
	public void linkTo(final Vehicle other, final int side) {
		parent = null;
		phase = basePhase;
		// Placing the middle lowest above the point puts the lowest point on it. The middle of
		// other needs no lift.
		final FixedVec2 at = side < 0 ? other.anchor : other.cur[side];
		final int x = at.posX;
		final int y = at.posY - (side < 0 ? 0 : lowest);
		if (side < 0) {
			other.readSpeed(aim);
		} else {
			other.readSpeedAt(side, aim);
		}
		final int vx = aim.posX;
		final int vy = aim.posY;
		place(x, y);
		addSpeed(vx, vy);
	}

	/**
	 * Hangs by its point on point otherPoint of other, at up to distance pixels from it (0 holds it
	 * there); c and d are not used.
	 */
	public void attach(final Vehicle other, final int point, final int otherPoint, final int distance, final int c,
			final int d) {
		parent = other;
		heldPoint = point;
		parentPoint = otherPoint;
		heldLength = distance * PX;
		phase = 1;
		// moveBy keeps the speed, so the held point starts on otherPoint and the body keeps moving
		// as before.
		moveBy(other.cur[otherPoint].posX - cur[point].posX,
				other.cur[otherPoint].posY - cur[point].posY);
	}

	/** Taken: hanging on another, dropped, or just left (while busyTicks counts down). */
	public boolean isBusy() {
		return parent != null || dropped || busyTicks > 0;
	}

	/** Plays an animation: the part frames flip to the next frame every 1024 / speed ticks. */
	public void setFrameRange(final int animation, final int speed) {
		if (animation != anim) {
			// Setting the same animation again does not restart its clock.
			animClock = 0;
		}
		anim = animation;
		animSpeed = speed;
	}

	/** Blending from one animation to the other: the placeholder frames show the nearer one. */
	public void blendAnimation(final int from, final int to, final int blend, final int speed) {
		setFrameRange(blend < 512 ? from : to, speed);
	}

	/** The effect mark of each point; TrackScreen turns positive marks into effects. */
	public byte[] flagsFor(final int i) {
		// The same array comes back for every i; callers index it by point.
		return marks;
	}

	/** Wears a lingering body; it blinks as the wear grows. */
	public void spend(final int amount) {
		wear += amount;
	}

	public void readPosition(final FixedVec2 out) {
		out.setXY(toPixels(anchor.posX), toPixels(anchor.posY));
	}

	public void readPositionAt(final int i, final FixedVec2 out) {
		out.setXY(toPixels(cur[i].posX), toPixels(cur[i].posY));
	}

	/** Where the anchor was at the start of the last tick, in pixels. */
	public void readStartPosition(final FixedVec2 out) {
		out.setXY(toPixels(start.posX), toPixels(start.posY));
	}

	/** The tail is the heading's from point; in pixels. */
	public void copyTail(final FixedVec2 out) {
		readPositionAt(tail, out);
	}

	/** The unit direction from the tail to point n. */
	public void readStep(final int n, final FixedVec2 out) {
		out.setXY(cur[n].posX - cur[tail].posX, cur[n].posY - cur[tail].posY);
		if (out.posX == 0 && out.posY == 0) {
			out.copyFrom(dir);
		}
		out.normalize();
	}

	/** Each part frame, centred on its point, between the last tick and this one. */
	public void draw(final Graphics g, final SpriteLayer layer) {
		// Bit 10 of wear makes the body blink: wear 1024 to 2047 hides it, and 2048 to 3071 shows
		// it.
		if (!marked || !engaged || (wear & 1024) != 0) {
			return;
		}
		// Bit 10 of the clock picks the frame. At speed 256 it flips every 4 ticks.
		final int flip = anim >= 0 ? animClock >> 10 & 1 : 0;
		for (int i = 0; i < count; i++) {
			if (frames[i] >= 0) {
				// A timeStep of 512 draws halfway between the start of the tick and now.
				final int x = lastX[i] + (int) ((long) (cur[i].posX - lastX[i]) * timeStep >> 10);
				final int y = lastY[i] + (int) ((long) (cur[i].posY - lastY[i]) * timeStep >> 10);
				GraphicsUtil.drawSprite(g, frames[i] + flip, toPixels(x), toPixels(y), true,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * One tick: the pose hook, gravity and speed, the links, the collision pass of moveAll, the
	 * surface for others, and the checks for a lost or broken body.
	 */
	public void release() {
		if (busyTicks > 0) {
			busyTicks--;
		}
		animClock += animSpeed;
		final boolean live = engaged && marked;
		flags = live ? 1 : 0;
		if (!live) {
			// stateBytes must hold at least three entries before the first tick.
			stateBytes[2] = 0;
			steered = false;
			resting = 0;
			unpublish();
			// A body that breaks down stops; it is given back to the screen.
			final boolean broken = wasEngaged && !engaged && breaksDown;
			wasEngaged = engaged;
			if (broken) {
				screen.onVehicleTapped(this);
			}
			return;
		}
		wasEngaged = true;
		// The spawn point is fixed on the first live tick; placing the body later does not move
		// it.
		if (!placed) {
			placed = true;
			spawnX = anchor.posX;
			spawnY = anchor.posY;
		}
		// This is taken before the pose hook and the links, so writeAnchor and readStartPosition
		// give the tick's start.
		start.copyFrom(anchor);
		// A wheeled body that was not steered offers its pose to the screen (the charge tilt).
		if (wheeled && !steered) {
			pose.copyFrom(anchor);
			aim.copyFrom(dir);
			screen.steerVehicle(this, 0, pose, aim);
			final int dx = pose.posX - anchor.posX;
			final int dy = pose.posY - anchor.posY;
			if (between(aim, dir)) {
				rotate(turn.posX, turn.posY);
			}
			if (dx != 0 || dy != 0) {
				moveBy(dx, dy);
			}
		}
		steered = false;
		// An upright body takes its rest shape again, whole and unturned, at the body's speed.
		if (upright) {
			readSpeed(aim);
			for (int i = 0; i < count; i++) {
				cur[i].setXY(anchor.posX + restX[i], anchor.posY + restY[i]);
				prev[i].setXY(cur[i].posX - aim.posX, cur[i].posY - aim.posY);
			}
			refresh();
		}
		integrate();
		// Each pass holds the hanging point again before the links pull it. The last hold leaves
		// it within heldLength for the collision pass.
		for (int pass = 0; pass < PASSES; pass++) {
			hold();
			relax();
		}
		hold();
		collide();
		refresh();
		// Any other body takes back the surface it offered.
		if (pinned && parent == null && surface >= 3) {
			screen.tickVehicle(this);
			published = true;
		} else {
			unpublish();
		}
		// floorY follows the lowest anchor, the largest y, while stateBytes[2] is set.
		if (stateBytes[2] != 0 && anchor.posY > floorY) {
			floorY = anchor.posY;
		}
		// The fall is compared with limit * 1024. floorY moves down to the anchor, so a second
		// report needs another such fall.
		if (anchor.posY - floorY > limit << 10) {
			floorY = anchor.posY;
			screen.onVehicleTapped(this);
		}
		// A walker on its own feet that has come to a stop ends the player's run: the finish
		// window is checked then.
		readSpeed(speed);
		if (stateBytes[0] == 0 && parent == null && stateBytes[2] != 0 && Math.abs(speed.posX) < REST) {
			// The == test fires once, on tick 40. The count runs on until the walker speeds up or
			// leaves the ground.
			if (++resting == REST_TICKS) {
				screen.onVehicleTapped(this);
			}
		} else {
			resting = 0;
		}
	}

	private void integrate() {
		final long most = (long) top * top;
		for (int i = 0; i < count; i++) {
			final FixedVec2 p = cur[i];
			lastX[i] = p.posX;
			lastY[i] = p.posY;
			// Held points take no speed into the tick, so applyAt gives them no force.
			speedX[i] = speedY[i] = 0;
			if ((kinds[i] & 64) != 0) {
				// Kind 64 points go back to where they are held, with no speed.
				p.setXY(holdX[i], holdY[i]);
				prev[i].copyFrom(p);
				continue;
			}
			int vx = p.posX - prev[i].posX;
			int vy = p.posY - prev[i].posY + GRAVITY;
			// A speed longer than top is scaled by top / length, along its own direction.
			if ((long) vx * vx + (long) vy * vy > most) {
				final int len = length(vx, vy);
				vx = (int) ((long) vx * top / len);
				vy = (int) ((long) vy * top / len);
			}
			prev[i].copyFrom(p);
			p.addXY(vx, vy);
			speedX[i] = vx;
			speedY[i] = vy;
		}
	}

	private boolean still(final int i) {
		return (kinds[i] & 64) != 0 || parent != null && i == heldPoint;
	}

	private void relax() {
		for (int l = 0; l < linkA.length; l++) {
			final int a = linkA[l];
			final int b = linkB[l];
			final boolean stillA = still(a);
			final boolean stillB = still(b);
			final FixedVec2 pa = cur[a];
			final FixedVec2 pb = cur[b];
			final int dx = pb.posX - pa.posX;
			final int dy = pb.posY - pa.posY;
			final int len = length(dx, dy);
			// A zero length has no direction, and a link between two still points cannot move.
			// With a rest length of 100 stretched to 120, each free end moves 10, or a lone free
			// end moves 20.
			if (len == 0 || stillA && stillB) {
				continue;
			}
			// Half the error each, or all of it on the free end.
			final long error = (long) (len - linkLength[l]) << (stillA || stillB ? 10 : 9);
			final int mx = (int) (dx * error / len >> 10);
			final int my = (int) (dy * error / len >> 10);
			if (!stillA) {
				pa.addXY(mx, my);
			}
			if (!stillB) {
				pb.addXY(-mx, -my);
			}
		}
	}

	/** Keeps the point a body hangs by on its parent's point. */
	private void hold() {
		if (parent == null) {
			return;
		}
		final FixedVec2 p = cur[heldPoint];
		final FixedVec2 q = parent.cur[parentPoint];
		final int dx = p.posX - q.posX;
		final int dy = p.posY - q.posY;
		final int len = length(dx, dy);
		// Only a point farther than heldLength is pulled in, like a rope; a length of 0 holds it
		// on the point.
		if (len > heldLength) {
			p.setXY(q.posX + (int) ((long) dx * heldLength / len), q.posY + (int) ((long) dy * heldLength / len));
		}
	}

	/**
	 * moveAll pushes points out of surfaces; each pushed point then loses its speed into the
	 * surface and keeps grip / 1024 of its sliding speed.
	 */
	private void collide() {
		for (int i = 0; i < count; i++) {
			preX[i] = cur[i].posX;
			preY[i] = cur[i].posY;
		}
		force = 0;
		moved = false;
		screen.moveAll(this, cur, prev, kinds);
		// moved is set only by place. If moveAll placed the body, cur and prev are already fresh,
		// so the speed is left alone.
		if (moved) {
			return;
		}
		for (int i = 0; i < count; i++) {
			final FixedVec2 p = cur[i];
			final int dx = p.posX - preX[i];
			final int dy = p.posY - preY[i];
			final int len = length(dx, dy);
			if (len == 0) {
				continue;
			}
			final long nx = ((long) dx << 10) / len;
			final long ny = ((long) dy << 10) / len;
			final long vx = preX[i] - prev[i].posX;
			final long vy = preY[i] - prev[i].posY;
			// n points away from the surface, and along is the speed along n. Speed away (along >
			// 0) is kept and speed inward dropped. The sliding part keeps grip / 1024, so grip 512
			// keeps half.
			final long along = vx * nx + vy * ny >> 10;
			long tx = (vx - (along * nx >> 10)) * grip[i] >> 10;
			long ty = (vy - (along * ny >> 10)) * grip[i] >> 10;
			if (along > 0) {
				tx += along * nx >> 10;
				ty += along * ny >> 10;
			}
			prev[i].setXY(p.posX - (int) tx, p.posY - (int) ty);
		}
	}

	private void unpublish() {
		if (published) {
			published = false;
			screen.nav[1].setPoints(null, 0, null);
		}
	}

	/** Sets turn to the unit turn from heading b to heading a; false when there is none. */
	private boolean between(final FixedVec2 a, final FixedVec2 b) {
		final long x = (long) a.posX * b.posX + (long) a.posY * b.posY >> 10;
		final long y = (long) a.posY * b.posX - (long) a.posX * b.posY >> 10;
		// x and y are the cosine and sine of the angle from b to a, times 1024. Equal headings
		// give no turn, but opposite headings still turn.
		if (y == 0 && x >= 0) {
			return false;
		}
		turn.setXY((int) x, (int) y);
		turn.normalize();
		return true;
	}

	/** Turns the free points by the unit vector (qx, qy) about the anchor, keeping their speeds. */
	private void rotate(final int qx, final int qy) {
		final int ax = anchor.posX;
		final int ay = anchor.posY;
		for (int i = 0; i < count; i++) {
			if ((kinds[i] & 64) != 0) {
				continue;
			}
			final FixedVec2 p = cur[i];
			final long ox = p.posX - ax;
			final long oy = p.posY - ay;
			// The point and its previous position move by the same step, so its speed vector stays
			// as it was, unturned.
			final int mx = ax + (int) (qx * ox - qy * oy >> 10) - p.posX;
			final int my = ay + (int) (qx * oy + qy * ox >> 10) - p.posY;
			p.addXY(mx, my);
			prev[i].addXY(mx, my);
		}
	}

	/** The rest shape with its middle at (x, y), still and heading (1024, 0). */
	private void place(final int x, final int y) {
		for (int i = 0; i < count; i++) {
			cur[i].setXY(x + restX[i], y + restY[i]);
			prev[i].copyFrom(cur[i]);
			// Kind 64 points are held at these positions from now on.
			lastX[i] = holdX[i] = cur[i].posX;
			lastY[i] = holdY[i] = cur[i].posY;
		}
		refresh();
		start.copyFrom(anchor);
		floorY = anchor.posY;
		// This tells collide that the body was placed during moveAll.
		moved = true;
	}

	/** The anchor is the middle of the points; the heading is the tail to nose line of the rest pose. */
	private void refresh() {
		long x = 0;
		long y = 0;
		for (int i = 0; i < count; i++) {
			x += cur[i].posX;
			y += cur[i].posY;
		}
		anchor.setXY((int) (x / count), (int) (y / count));
		final long dx = cur[nose].posX - cur[tail].posX;
		final long dy = cur[nose].posY - cur[tail].posY;
		if (tail != nose && (dx != 0 || dy != 0)) {
			// The current tail to nose line, turned back by the rest heading; the rest pose gives
			// (1024, 0).
			turn.setXY((int) (dx * restDirX + dy * restDirY >> 10), (int) (dy * restDirX - dx * restDirY >> 10));
			turn.normalize();
			dir.copyFrom(turn);
		}
	}

	private static int length(final int dx, final int dy) {
		// The square is taken over 1024, in long, and capped at Integer.MAX_VALUE before the root.
		final long sq = (long) dx * dx + (long) dy * dy >> 10;
		return GraphicsUtil.sqrt((int) Math.min(sq, Integer.MAX_VALUE));
	}

	/** World fixed point to world pixels, as TrackScreen.toPixels. */
	private static int toPixels(final int v) {
		// Both shifts truncate: 13650 gives 13, then 9.
		return (v >> 10) * 768 >> 10;
	}
}
