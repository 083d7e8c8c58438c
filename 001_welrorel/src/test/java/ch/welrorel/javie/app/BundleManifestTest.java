package ch.welrorel.javie.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * The application bundle's hand-written files agree with what the build embeds and what the
 * start needs.
 */
public class BundleManifestTest {

	private static Attributes manifest() throws Exception {
		try (InputStream in = new FileInputStream("META-INF/MANIFEST.MF")) {
			return new Manifest(in).getMainAttributes();
		}
	}

	@Test
	public void bundleClassPathNamesEveryEmbeddedJar() throws Exception {
		Set<String> named = new TreeSet<String>();
		for (String entry : manifest().getValue("Bundle-ClassPath").split(",")) {
			if (!entry.trim().equals("."))
				named.add(entry.trim());
		}
		Set<String> embedded = new TreeSet<String>();
		for (File jar : new File("target/classes/lib").listFiles()) {
			embedded.add("lib/" + jar.getName());
		}
		assertEquals("Bundle-ClassPath of META-INF/MANIFEST.MF against target/classes/lib",
				embedded, named);
	}

	@Test
	public void declaresApplicationProductAndPerspective() throws Exception {
		Attributes attrs = manifest();
		assertEquals("ch.welrorel.javie.app;singleton:=true", attrs.getValue("Bundle-SymbolicName"));
		assertEquals(Activator.class.getName(), attrs.getValue("Bundle-Activator"));
		String pluginXml = new String(Files.readAllBytes(new File("plugin.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(pluginXml.contains("id=\"application\""));
		assertTrue(pluginXml.contains("id=\"product\""));
		assertTrue(pluginXml.contains("application=\"ch.welrorel.javie.app.application\""));
		assertTrue(pluginXml.contains("class=\"" + Application.class.getName() + "\""));
		assertTrue(pluginXml.contains("id=\"" + Perspective.ID + "\""));
		assertTrue(pluginXml.contains("id=\"ch.welrorel.javie.app.commands.batchOutput\""));
	}
}
