/*
 * Runs the shader builder over every @ShaderSource found by scanning the location of the test
 * classes. It then checks that the failures are reported together in one ShaderBuildException,
 * while the sources that do build are still registered. Shaders holds one case per field: a
 * library, two programs attaching it by relative and by qualified name, an attach to nothing, a
 * compile error and a missing resource.
 */
package ch.welrorel.javie.core.internal.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.services.ShaderBuildException;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Injector;

import org.junit.Test;
import org.scannotation.AnnotationDB;

public class ShaderRegistryImplTest {

	public static class Shaders {
		/**
		 * With program false, lib is only attached to others; no program is registered under its
		 * own name.
		 */
		@ShaderSource(program = false)
		public static final String[] lib = { "float halve(float x) { return x*0.5; }" };

		@ShaderSource(attach = "lib")
		public static final String[] RELATIVE = { "float halve(float x);", "void main(void) { gl_FragColor = vec4(halve(1.0)); }" };

		/**
		 * The qualified name joins nested classes with dots, not the '$' of the binary name.
		 */
		@ShaderSource(attach = "ch.welrorel.javie.core.internal.services.ShaderRegistryImplTest.Shaders.lib")
		public static final String[] QUALIFIED = RELATIVE;

		@ShaderSource(attach = "nothing")
		public static final String[] UNKNOWN_ATTACH = RELATIVE;

		@ShaderSource
		public static final String[] BROKEN = { "void main(void) { gl_FragColor = undefined; }" };

		/**
		 * A plain String instead of an array names a resource file looked up beside the class.
		 */
		@ShaderSource
		public static final String MISSING_FILE = "missing.frag";
	}

	@Test
	public void buildsWhatItCanAndReportsTheRest() throws Exception {
		Injector injector = RenderTestInjector.get();
		AnnotationDB db = new AnnotationDB();
		db.scanArchives(Shaders.class.getProtectionDomain().getCodeSource().getLocation());
		try {
			// buildShaders must throw once it has tried the sources; reaching fail means nothing
			// was reported.
			injector.getInstance(ShaderBuilder.class).buildShaders(db, Shaders.class.getClassLoader());
			fail();
		} catch (ShaderBuildException e) {
			String message = e.getMessage();
			String name = Shaders.class.getName() + ".";
			assertTrue(message, message.contains(name + "BROKEN: compile failed: "));
			assertTrue(message, message.contains(name + "UNKNOWN_ATTACH: no shader source " + name + "nothing to attach"));
			assertTrue(message, message.contains("no resource missing.frag beside " + Shaders.class.getName()));
		}
		// Taken from the same injector as the builder, the registry must hold what the builder
		// made despite the exception.
		IShaderRegistry registry = injector.getInstance(IShaderRegistry.class);
		assertNotNull(registry.getProgram(Shaders.class, "RELATIVE"));
		assertNotNull(registry.getProgram(Shaders.class, "QUALIFIED"));
		assertNull(registry.getProgram(Shaders.class, "BROKEN"));
		assertNull(registry.getProgram(Shaders.class, "lib"));
	}

}
