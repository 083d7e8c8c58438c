/*
 * Tells whether the JVM reports a Windows os.name (an unset property counts as not Windows) and,
 * only there, binds kernel32's SetFileAttributesW through JNA.
 */
package ch.welrorel.javie.core.internal;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

/**
 * Windows only: kernel32 through JNA (KERNEL32 is null elsewhere).
 */
public final class Windows {

	public static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

	public interface Kernel32 extends Library {
		boolean SetFileAttributesW(WString fileName, int attributes);
	}

	/**
	 * Bound during class initialisation, so callers must test WINDOWS or check for null before
	 * calling through it.
	 */
	public static final Kernel32 KERNEL32 = WINDOWS ? Native.load("kernel32", Kernel32.class) : null;

	private Windows() {}

}
