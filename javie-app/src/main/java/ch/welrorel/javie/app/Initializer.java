package ch.welrorel.javie.app;

import ch.welrorel.javie.core.misc.JsonicBugFix;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.ShaderBuildException;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Injector;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.scannotation.AnnotationDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Initializer {

	private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

	/**
	 * The jars of the bundle (Bundle-ClassPath) whose classes carry the annotations: effects,
	 * shader sources.
	 */
	private static final String[] SCANNED_JARS = { "lib/javie-core.jar", "lib/javie-effects.jar" };

	public static void initialize() {
		// Must run before anything loads jsonic's JSON class.
		JsonicBugFix.patch();

		Injector injector = InjectorHolder.getInjector();
		// The classes of the core and the effects, read from the jars without loading them: the
		// bundle's class loader (which sees both) must not have loaded an effect class before
		// EffectRegistry defines it.
		Bundle bundle = Activator.getDefault().getBundle();
		AnnotationDB db = new AnnotationDB();
		try {
			for (String jar : SCANNED_JARS) {
				URL url = FileLocator.find(bundle, new Path(jar), null);
				if (url == null)
					throw new IOException("not in the bundle: " + jar);
				db.scanArchives(url);
			}
		} catch (IOException e) {
			logger.error("error scanning the core and effects classes", e);
		}
		ClassLoader classLoader = Initializer.class.getClassLoader();

		injector.getInstance(EffectRegistry.class).searchClasses(db, classLoader);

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
