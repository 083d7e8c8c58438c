package ch.welrorel.javie.app;

import ch.welrorel.javie.core.misc.JsonicBugFix;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.ShaderBuildException;
import ch.welrorel.javie.core.services.ShaderBuilder;
import ch.welrorel.javie.effects.stylize.Glow;

import com.google.inject.Injector;

import java.io.IOException;

import org.scannotation.AnnotationDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Initializer {

	private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

	public static void initialize() {
		// Must run before anything loads jsonic's JSON class.
		JsonicBugFix.patch();

		Injector injector = InjectorHolder.getInjector();
		// The classes of the core and the effects (jars in the bundle's lib/).
		AnnotationDB db = new AnnotationDB();
		try {
			db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation(),
					Glow.class.getProtectionDomain().getCodeSource().getLocation());
		} catch (IOException e) {
			logger.error("error scanning the core and effects classes", e);
		}
		ClassLoader classLoader = Initializer.class.getClassLoader();

		if (injector.getInstance(GLGlobal.class).getInitError() == null) {
			try {
				injector.getInstance(ShaderBuilder.class).buildShaders(db, classLoader);
			} catch (ShaderBuildException e) {
				logger.error("error building shaders", e);
			}
		}
	}

	private Initializer() {}
}
