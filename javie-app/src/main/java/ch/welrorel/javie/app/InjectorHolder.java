/*
 * Creates the program's Guice injector the first time getInjector is called and returns that same
 * injector on every call. The module binds the GL, effect and audio services as singletons and the
 * project encoder, decoder and element factory without a scope, and installs RenderModule for
 * further bindings.
 */
package ch.welrorel.javie.app;

import ch.welrorel.javie.core.internal.services.AudioRenderSupportImpl;
import ch.welrorel.javie.core.internal.services.EffectRegistryImpl;
import ch.welrorel.javie.core.internal.services.GLGlobalImpl;
import ch.welrorel.javie.core.internal.services.ProjectDecoderImpl;
import ch.welrorel.javie.core.internal.services.ProjectElementFactoryImpl;
import ch.welrorel.javie.core.internal.services.ProjectEncoderImpl;
import ch.welrorel.javie.core.internal.services.RenderModule;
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

/**
 * Holds the one injector of the program; its module binds each service interface to its
 * implementation.
 */
public class InjectorHolder {

	/**
	 * The nested class is initialized only on the first getInjector call, and the JVM's class
	 * initialization ensures the injector is built once even with concurrent callers.
	 */
	private static class Holder {
		private static final Injector _injector = Guice.createInjector(new JavieModule());
	}

	private static class JavieModule extends AbstractModule {
		@Override
		protected void configure() {
			// Singleton scope: every getInstance of GLGlobal returns the same object.
			bind(GLGlobal.class).to(GLGlobalImpl.class).in(Singleton.class);
			install(new RenderModule());
			bind(EffectRegistry.class).to(EffectRegistryImpl.class).in(Singleton.class);
			// Unscoped: each getInstance of these three interfaces creates a new object.
			bind(ProjectEncoder.class).to(ProjectEncoderImpl.class);
			bind(ProjectDecoder.class).to(ProjectDecoderImpl.class);
			bind(ProjectElementFactory.class).to(ProjectElementFactoryImpl.class);
			bind(AudioRenderSupport.class).to(AudioRenderSupportImpl.class).in(Singleton.class);
		}
	}

	public static Injector getInjector() {
		return Holder._injector;
	}

	private InjectorHolder() {}
}
