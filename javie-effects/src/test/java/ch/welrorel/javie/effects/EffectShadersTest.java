/*
 * Builds every annotated shader source found in the core and effects archives through a Guice
 * injector with the render services, then looks up four programs by class and field name. Building
 * throws on any source that does not compile, which fails the test before the lookups run. The
 * four lookups cover both archives and nested classes, so they fail if a scanned source is
 * skipped.
 */
package ch.welrorel.javie.effects;

import static org.junit.Assert.assertNotNull;

import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.core.internal.services.BlendSupportImpl;
import ch.welrorel.javie.core.internal.services.GLGlobalImpl;
import ch.welrorel.javie.core.internal.services.RenderModule;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.ShaderBuilder;
import ch.welrorel.javie.effects.noiseGrain.FractalNoise;
import ch.welrorel.javie.effects.simulation.Shatter;
import ch.welrorel.javie.effects.stylize.Glow;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.Test;
import org.scannotation.AnnotationDB;

/**
 * Needs an X display with GLX (xvfb-run -a).
 */
public class EffectShadersTest {

	@Test
	public void everyShaderOfTheCoreAndTheEffectsCompiles() throws Exception {
		// GLGlobal is bound to GLGlobalImpl here, alongside the bindings RenderModule supplies.
		Injector injector = Guice.createInjector(new RenderModule(),
				b -> b.bind(GLGlobal.class).to(GLGlobalImpl.class));
		AnnotationDB db = new AnnotationDB();
		// The code-source locations of ShaderBuilder (core) and VideoEffectUtil (effects) are the
		// archives scanned, so only sources in those two are built.
		db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation(),
				VideoEffectUtil.class.getProtectionDomain().getCodeSource().getLocation());
		// throws the errors of every source that does not build
		injector.getInstance(ShaderBuilder.class).buildShaders(db, Glow.class.getClassLoader());
		// The registry is read from the same injector the builder ran in.
		IShaderRegistry registry = injector.getInstance(IShaderRegistry.class);
		// Each lookup names a declaring class, nested where needed, and the field that holds the
		// source.
		assertNotNull(registry.getProgram(BlendSupportImpl.UnmultSrc.class, "SILHOUETTE_LUMA"));
		assertNotNull(registry.getProgram(Glow.CompositeOnTop.class, "DISSOLVE"));
		assertNotNull(registry.getProgram(Shatter.class, "SHATTER"));
		assertNotNull(registry.getProgram(FractalNoise.class, "HUE"));
	}

}
