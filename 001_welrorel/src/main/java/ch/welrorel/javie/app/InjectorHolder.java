package ch.welrorel.javie.app;

import ch.welrorel.javie.core.internal.services.GLGlobalImpl;
import ch.welrorel.javie.core.internal.services.RenderModule;
import ch.welrorel.javie.core.services.GLGlobal;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

/**
 * Holds the one injector of the program; its module binds each service interface to its
 * implementation.
 */
public class InjectorHolder {

	private static class Holder {
		private static final Injector _injector = Guice.createInjector(new JavieModule());
	}

	private static class JavieModule extends AbstractModule {
		@Override
		protected void configure() {
			bind(GLGlobal.class).to(GLGlobalImpl.class).in(Singleton.class);
			install(new RenderModule());
		}
	}

	public static Injector getInjector() {
		return Holder._injector;
	}

	private InjectorHolder() {}
}
