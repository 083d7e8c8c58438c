package ch.welrorel.javie.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the start script (the README's start command) as a user would, under the X display of
 * xvfb-run, and reads its log. Needs the runtime built by mvn package (failsafe runs after it).
 */
public class StartIT {

	private static final File ROOT = new File(System.getProperty("javie.root", ".."));

	private static final long TIMEOUT_MS = 150000;

	/** Starts the command in dir, waits until the log holds every marker, stops it; the log. */
	private static String run(File dir, List<String> command, String... markers) throws Exception {
		File log = new File(dir, "log.txt");
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir)
				.redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("JAVIE_NO_BUILD", "1");
		pb.environment().put("JAVIE_STATE", new File(dir, ".javie").getAbsolutePath());
		Process p = pb.start();
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		String text = "";
		try {
			while (System.currentTimeMillis() < end) {
				text = read(log);
				boolean all = true;
				for (String m : markers)
					all &= text.contains(m);
				if (all || !p.isAlive())
					break;
				Thread.sleep(500);
			}
			// Some more time for what follows the markers (e.g. a second restart that must not come)
			Thread.sleep(3000);
		} finally {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor();
		}
		text = read(log);
		for (String m : markers)
			assertTrue("missing \"" + m + "\" in the log:\n" + text, text.contains(m));
		return text;
	}

	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static File newDir(String name) throws IOException {
		File dir = new File("target/it/" + name).getAbsoluteFile();
		if (dir.exists()) {
			try (var paths = Files.walk(dir.toPath())) {
				paths.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
			}
		}
		dir.mkdirs();
		return dir;
	}

	private static int count(String text, String what) {
		Matcher m = Pattern.compile(Pattern.quote(what)).matcher(text);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	@Test
	public void startsRewritesJavieIniWithoutXmxAndRestartsOnce() throws Exception {
		File dir = newDir("start");
		// A JVM that believes it has 1 GB takes a 256 MB heap: less than the check asks for.
		String ini = "-vmargs\n-XX:MaxRAM=1g\n";
		Files.write(new File(dir, "Javie.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));

		String log = run(dir, Arrays.asList(new File(ROOT, "javie").getAbsolutePath()),
				"***** End of OpenGL Report *****",
				"workbench window opened, perspective: ch.welrorel.javie.app.perspective");

		assertTrue(log, log.contains("GL_RENDERER: "));
		assertEquals(log, 1, count(log, "asked for a restart"));
		assertEquals(log, 1, count(log, "***** OpenGL Report *****"));
		List<String> lines = Files.readAllLines(new File(dir, "Javie.ini").toPath());
		assertEquals(Arrays.asList("-vmargs", "-Djavie.ini.version=0.5.1", "-Xmx512000000",
				"-XX:MaxRAM=1g"), lines);
		assertEquals(ini, read(new File(dir, "Javie.ini.0.0.0")));
		// No bundle (the ftgl bundle among them) failed to resolve or start.
		assertFalse(log, log.contains("!ENTRY"));
	}

	@Test
	public void showsTheErrorDialogAndClosesWhenOpenGLCannotStart() throws Exception {
		File dir = newDir("nogl");
		// An X server without GLX: SWT runs, OpenGL cannot. Once the dialog (found by its title)
		// is there, Return presses its OK, and the workbench must close.
		String script = "\"$0\" & p=$!; title='OpenGLの初期化に失敗しました'; w=''; "
				+ "for i in $(seq 240); do w=$(xdotool search --name \"$title\" 2>/dev/null | head -1); "
				+ "[ -n \"$w\" ] && break; sleep 0.5; done; "
				+ "xwininfo -root -tree | grep -o \"$title\"; sleep 1; "
				+ "xdotool windowfocus --sync \"$w\" key Return; wait $p; echo \"javie exited: $?\"";
		List<String> command = new ArrayList<String>(Arrays.asList("xvfb-run", "-a", "-s",
				"-screen 0 1280x1024x24 -extension GLX", "bash", "-c", script,
				new File(ROOT, "javie").getAbsolutePath()));
		String log = run(dir, command, "OpenGL initialization failed",
				"\nOpenGLの初期化に失敗しました", "javie exited: 0");
		assertFalse(log, log.contains("***** OpenGL Report *****"));
	}
}
