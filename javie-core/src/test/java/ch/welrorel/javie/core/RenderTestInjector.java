package ch.welrorel.javie.core;

import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Injector;

import org.scannotation.AnnotationDB;

/**
 * CoreTestInjector with the shaders of the core classes built. Needs an X display with GLX
 * (xvfb-run -a).
 */
public final class RenderTestInjector {

	private static boolean _built;

	public static synchronized Injector get() throws Exception {
		Injector injector = CoreTestInjector.get();
		if (!_built) {
			AnnotationDB db = new AnnotationDB();
			db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation());
			injector.getInstance(ShaderBuilder.class).buildShaders(db, ShaderBuilder.class.getClassLoader());
			_built = true;
		}
		return injector;
	}

	private RenderTestInjector() {}

}
