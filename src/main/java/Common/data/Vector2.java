package Common.data;

/**
 * A mutable two-component float vector whose components are primitives, so they default to 0 and
 * are never null.
 */
public final class Vector2 {
	private float x;
	private float y;

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final float getX() {
		return x;
	}
	
	public final void setX(float value) {
		x = value;
	}

	public final float getY() {
		return y;
	}

	public final void setY(float value) {
		y = value;
	}
}
