package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Vehicle {

	public FixedVec2 anchor = new FixedVec2();
	public FixedVec2 dir = new FixedVec2(1024, 0);
	public int size;
	public int flags;
	public Vehicle parent;
	public int[] kinds = new int[0];
	public byte[] stateBytes;
	public int phase;
	public boolean engaged;
	public boolean pinned;
	public boolean looping;
	public boolean marked;
	public int zIndex;

	public static void setScreen(final TrackScreen screen) {
	}

	public static void setLimit(final int limit) {
	}

	public static void setTimeStep(final int step) {
	}

	public Vehicle(final int sprite, final int model) {
		this(sprite, model, 0);
	}

	public Vehicle(final int sprite, final int model, final int effectMask) {
	}

	public byte[] allocState(final int n) {
		stateBytes = new byte[n];
		return stateBytes;
	}

	public void setRank(final int rank) {
	}

	public void setPosition(final FixedVec2 pos) {
	}

	public void setOffset(final int x, final int y) {
	}

	public void setActive(final boolean active) {
	}

	public void activate() {
	}

	public void deactivate() {
	}

	public int pointCount() {
		return 0;
	}

	public void getPoint(final int i, final FixedVec2 out) {
	}

	public void readPoint(final int i, final FixedVec2 out) {
	}

	public void readOffset(final int i, final FixedVec2 out) {
	}

	public void readSpeedAt(final int i, final FixedVec2 out) {
	}

	public void readSpeed(final FixedVec2 out) {
	}

	public void readOrigin(final FixedVec2 out) {
	}

	public void writeAnchor(final FixedVec2 out) {
	}

	public int getStatus() {
		return 0;
	}

	public int angle() {
		return 0;
	}

	public void applyAt(final int i, final FixedVec2 axis) {
	}

	public void push(final int i, final FixedVec2 v) {
	}

	public void scaleBy(final int dx, final int dy) {
	}

	public void steer(final FixedVec2 pos, final FixedVec2 heading, final FixedVec2 refPos, final FixedVec2 refDir) {
	}

	public void applyImpulse(final FixedVec2 heading) {
	}

	public void setComponent(final int dx, final int dy) {
	}

	public void follow(final Vehicle other, final int k) {
	}

	public void linkTo(final Vehicle other, final int side) {
	}

	public void attach(final Vehicle other, final int point, final int a, final int b, final int c, final int d) {
	}

	public boolean isBusy() {
		return false;
	}

	public void setFrameRange(final int anim, final int speed) {
	}

	public void setBox(final int from, final int to, final int blend, final int speed) {
	}

	public byte[] flagsFor(final int i) {
		return new byte[0];
	}

	public void spend(final int amount) {
	}

	public void readPosition(final FixedVec2 out) {
	}

	public void readPositionAt(final int i, final FixedVec2 out) {
	}

	public void readVelocity(final FixedVec2 out) {
	}

	public void copyTail(final FixedVec2 out) {
	}

	public void readStep(final int n, final FixedVec2 out) {
	}

	public void draw(final Graphics g, final SpriteLayer layer) {
	}

	public void release() {
	}
}
