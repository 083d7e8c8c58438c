/*
 * Builds a Guice injector the first time it is asked for and keeps it for the rest of the JVM. The
 * injector binds the core service interfaces to their implementations. The code location of the
 * test classes is then scanned for annotated classes, and the effect registry registers what it
 * finds. The synchronized get makes concurrent first calls build the injector only once.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.core.internal.services.AudioRenderSupportImpl;
import ch.welrorel.javie.core.internal.services.EffectRegistryImpl;
import ch.welrorel.javie.core.internal.services.GLGlobalImpl;
import ch.welrorel.javie.core.internal.services.ProjectDecoderImpl;
import ch.welrorel.javie.core.internal.services.ProjectElementFactoryImpl;
import ch.welrorel.javie.core.internal.services.ProjectEncoderImpl;
import ch.welrorel.javie.core.internal.services.RenderModule;
import ch.welrorel.javie.core.misc.JsonicBugFix;
import ch.welrorel.javie.core.services.AudioRenderSupport;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import org.scannotation.AnnotationDB;

/**
 * The one injector of the core tests. JsonicBugFix.patch() and the registration of the test
 * effects (classes defined into this class loader) can run once a JVM, so every test that needs
 * them takes this injector.
 */
public final class CoreTestInjector {

	/**
	 * Stays null until a first get has finished creation and effect registration.
	 */
	private static Injector _injector;

	public static synchronized Injector get() throws Exception {
		if (_injector == null) {
			// Runs before the injector is created. The null check means it runs at most once for
			// every injector that get stores.
			JsonicBugFix.patch();
			Injector injector = Guice.createInjector(new AbstractModule() {
				@Override
				protected void configure() {
					bind(EffectRegistry.class).to(EffectRegistryImpl.class);
					bind(ProjectEncoder.class).to(ProjectEncoderImpl.class);
					bind(ProjectDecoder.class).to(ProjectDecoderImpl.class);
					bind(ProjectElementFactory.class).to(ProjectElementFactoryImpl.class);
					bind(GLGlobal.class).to(GLGlobalImpl.class);
					install(new RenderModule());
					// AudioRenderSupport is scoped as a singleton, so every getInstance through
					// this injector returns the same instance.
					bind(AudioRenderSupport.class).to(AudioRenderSupportImpl.class).in(Singleton.class);
				}
			});
			AnnotationDB db = new AnnotationDB();
			// Scans the directory or archive the test classes were loaded from, which is how test
			// effects such as test.Sample become known.
			db.scanArchives(CoreTestInjector.class.getProtectionDomain().getCodeSource().getLocation());
			injector.getInstance(EffectRegistry.class).searchClasses(db, CoreTestInjector.class.getClassLoader());
			// The field is assigned last. If patching, creation or scanning throws, it stays null
			// and the next call tries again.
			_injector = injector;
		}
		return _injector;
	}

	private CoreTestInjector() {}

}
