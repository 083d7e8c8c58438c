/*
 * Checks that JsonicBugFix.patch makes jsonic's private JSON.ignore skip bridge methods. Bean
 * narrows getValue from Object to String, so the compiler gives Bean a bridge getValue returning
 * Object beside its own. The test patches, then loads JSON in a fresh loader and calls ignore on
 * each getValue of Bean.
 */
package ch.welrorel.javie.core.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JsonicBugFixTest {

	public static abstract class Base {
		public abstract Object getValue();
	}

	public static class Bean extends Base {
		@Override
		public String getValue() {
			return "v";
		}
	}

	@Test
	public void patchedIgnoreSkipsBridgeMethods() throws Exception {
		// A loader of its own, so no other test has loaded jsonic's JSON in it before the patch.
		List<URL> urls = new ArrayList<URL>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
				ClassLoader.getPlatformClassLoader())) {
			// patch is called by reflection on the copy of JsonicBugFix in the new loader, so it
			// runs there and not in the test's own loader.
			loader.loadClass(JsonicBugFix.class.getName()).getMethod("patch").invoke(null);

			Class<?> json = loader.loadClass("net.arnx.jsonic.JSON");
			// The parent is the platform loader, which cannot see the class path, so JSON must
			// come from the new loader.
			assertSame(loader, json.getClassLoader());
			Class<?> context = loader.loadClass("net.arnx.jsonic.JSON$Context");
			Method ignore = json.getDeclaredMethod("ignore", context, Class.class, Member.class);
			ignore.setAccessible(true);
			Object instance = json.getConstructor().newInstance();

			int bridges = 0;
			for (Method m : Bean.class.getMethods()) {
				if (!m.getName().equals("getValue"))
					continue;
				// The context argument is null; ignore must decide from the class and member
				// alone.
				boolean ignored = (Boolean) ignore.invoke(instance, null, Bean.class, m);
				if (m.isBridge()) {
					bridges++;
					assertTrue("bridge " + m + " must be ignored", ignored);
				} else {
					assertFalse(m + " must not be ignored", ignored);
				}
			}
			// Without a bridge the loop would check only the non-bridge method.
			assertTrue(bridges > 0);
		}
	}
}
