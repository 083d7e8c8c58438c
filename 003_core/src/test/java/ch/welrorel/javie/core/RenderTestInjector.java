package ch.welrorel.javie.core;

import ch.welrorel.javie.core.internal.services.GLGlobalImpl;
import ch.welrorel.javie.core.internal.services.RenderModule;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.scannotation.AnnotationDB;

/**
 * An injector with the render services whose shaders (those of the core classes) are built. Needs
 * an X display with GLX (xvfb-run -a).
 */
public final class RenderTestInjector {

	private static Injector _injector;

	public static synchronized Injector get() throws Exception {
		if (_injector == null) {
			Injector injector = Guice.createInjector(new RenderModule(),
					b -> b.bind(GLGlobal.class).to(GLGlobalImpl.class));
			AnnotationDB db = new AnnotationDB();
			db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation());
			injector.getInstance(ShaderBuilder.class).buildShaders(db, ShaderBuilder.class.getClassLoader());
			_injector = injector;
		}
		return _injector;
	}

	private RenderTestInjector() {}

}
