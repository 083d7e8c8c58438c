/*
 * Each case writes a Javie.ini into a new temporary folder and runs Rewrite there in a child JVM
 * with the test's class path, always passing the new version 0.5.1. rewrite checks that the child
 * exits with 0 and prints result=true, that the old file is kept as Javie.ini.<oldVersion> with
 * the same text, and that no Javie.ini.new is left. It then returns the rewritten lines.
 */
package ch.welrorel.javie.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Javie.ini rewrite of ApplicationWorkbenchAdvisor (private updateJavieIni, which works on
 * Javie.ini of the working folder): each case runs it in a JVM started in a folder of its own.
 */
public class JavieIniTest {

	/** Runs updateJavieIni(args[0], args[1], args[2]) in the working folder; prints the result. */
	public static class Rewrite {
		/**
		 * Reflection is needed because updateJavieIni is private; its signature is (long, String,
		 * String).
		 */
		public static void main(String[] args) throws Exception {
			Method m = ApplicationWorkbenchAdvisor.class.getDeclaredMethod("updateJavieIni",
					long.class, String.class, String.class);
			m.setAccessible(true);
			Object result = m.invoke(new ApplicationWorkbenchAdvisor(), Long.parseLong(args[0]),
					args[1], args[2]);
			// Printed so the parent process can check the returned value.
			System.out.println("result=" + result);
		}
	}

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private List<String> rewrite(String ini, long maxHeap, String oldVersion) throws Exception {
		File dir = _tmp.newFolder();
		Files.write(new File(dir, "Javie.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
		// Runs the same Java installation as the test.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// directory(dir) sets the working folder that updateJavieIni reads Javie.ini from; the
		// merged error stream puts any stack trace into the assertion messages.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				Rewrite.class.getName(), String.valueOf(maxHeap), "0.5.1", oldVersion)
				.directory(dir).redirectErrorStream(true).start();
		// The output is read fully before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("result=true"));
		assertEquals("the old file is kept under its version", ini,
				read(new File(dir, "Javie.ini." + oldVersion)));
		assertTrue(!new File(dir, "Javie.ini.new").exists());
		// Accepts either line end; split drops the trailing empty string left by the final
		// newline.
		return Arrays.asList(read(new File(dir, "Javie.ini")).split("\r?\n"));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void addsVersionAndXmxAfterVmargsDroppingOldLines() throws Exception {
		// The new version and -Xmx go right after -vmargs, the old version and -Xmx256m lines are
		// dropped, and -Xms40m follows them.
		String ini = "-clean\n-vmargs\n-Djavie.ini.version=0.4.0\n-Xms40m\n-Xmx256m\n";
		List<String> lines = rewrite(ini, 512000000L, "0.4.0");
		assertEquals(Arrays.asList("-clean", "-vmargs", "-Djavie.ini.version=0.5.1",
				"-Xmx512000000", "-Xms40m"), lines);
	}

	@Test
	public void appendsVmargsWhenThereIsNone() throws Exception {
		// With no -vmargs line, one is appended at the end before the new lines.
		String ini = "-clean\n";
		List<String> lines = rewrite(ini, 512000000L, "0.0.0");
		assertEquals(Arrays.asList("-clean", "-vmargs", "-Djavie.ini.version=0.5.1",
				"-Xmx512000000"), lines);
	}

	@Test
	public void zeroHeapWritesTheVersionOnly() throws Exception {
		// A maxHeap of 0 drops -Xmx1g and writes no -Xmx line of its own.
		String ini = "-vmargs\n-Xmx1g\n";
		List<String> lines = rewrite(ini, 0L, "0.0.0");
		assertEquals(Arrays.asList("-vmargs", "-Djavie.ini.version=0.5.1"), lines);
	}
}
