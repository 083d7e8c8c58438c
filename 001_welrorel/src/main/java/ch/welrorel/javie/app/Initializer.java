package ch.welrorel.javie.app;

import ch.welrorel.javie.core.misc.JsonicBugFix;

public class Initializer {

	public static void initialize() {
		// Must run before anything loads jsonic's JSON class.
		JsonicBugFix.patch();
	}

	private Initializer() {}
}
