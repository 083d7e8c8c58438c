/*
 * Registers this bundle's directory for the current OS and architecture as a JNA search path for
 * the ftgl native library when the plugin starts.
 */
package ftgl.internal;

import com.sun.jna.NativeLibrary;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		// native libraries live under os/<os>/<arch> inside the bundle
		URL url = context.getBundle().getEntry(
				"os/" + Platform.getOS() + "/" + Platform.getOSArch());

		// Resolving turns the bundle entry URL into a local file URL whose path JNA can search.
		String path = FileLocator.resolve(url).getPath();
		// The path applies only to libraries JNA loads under the name "ftgl".
		NativeLibrary.addSearchPath("ftgl", path);
	}
}
