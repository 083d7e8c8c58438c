/*
 * Holds an immutable pixel width and height, compared by value so equal sizes can serve as map
 * keys.
 */
package ch.welrorel.javie.api;

/**
 * An immutable size in whole pixels.
 */
public final class Size2i {

	public final int width;

	public final int height;

	public Size2i(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Size2i)) {
			return false;
		}
		Size2i other = (Size2i) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Order matters: 2x3 hashes to 65 while 3x2 hashes to 95.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return "Size2i[" + width + "x" + height + "]";
	}

}
