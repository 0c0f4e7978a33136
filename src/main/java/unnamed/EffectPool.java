package unnamed;

public final class EffectPool {

	public static void setTimeStep(final int step) {
	}

	public EffectPool(final int id) {
	}

	public void spawn(final int id, final FixedVec2 pos) {
	}

	public void spawn(final int kind, final FixedVec2 pos, final FixedVec2 vel) {
	}

	public void clear() {
	}

	public void reset() {
	}

	public void render(final SpriteLayer layer) {
	}
}
