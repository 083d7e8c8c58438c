package ch.welrorel.javie.api;

/**
 * An immutable rectangle of whole pixels: the origin (x, y) and the size of a video frame or
 * buffer in layer coordinates. A rectangle with no width or no height is empty.
 */
public final class VideoBounds {

	public final int x;

	public final int y;

	public final int width;

	public final int height;

	/**
	 * Bounds at the origin (0, 0).
	 */
	public VideoBounds(int width, int height) {
		this(0, 0, width, height);
	}

	public VideoBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof VideoBounds)) {
			return false;
		}
		VideoBounds other = (VideoBounds) obj;
		return x == other.x && y == other.y && width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * (31 * x + y) + width) + height;
	}

	@Override
	public String toString() {
		return "VideoBounds[" + x + ", " + y + ", " + width + "x" + height + "]";
	}

}
