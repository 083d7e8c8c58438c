/*
 * When the bundle starts, finds its native-library folder for the running OS (and architecture
 * outside macOS). It then registers that folder with JNA as a search path for the "ftgl" library.
 */
package ftgl.internal;

import com.sun.jna.NativeLibrary;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		String os = Platform.getOS();
		URL library;
		// macOS bundles keep their native libraries directly under os/<os>, the others under os/<os>/<arch>
		if (os.equals(Platform.OS_MACOSX)) {
			library = context.getBundle().getEntry("os" + Path.SEPARATOR //$NON-NLS-1$
					+ os);
		} else {
			library = context.getBundle().getEntry("os" + Path.SEPARATOR //$NON-NLS-1$
					+ os + Path.SEPARATOR + Platform.getOSArch());
		}
		// FileLocator.resolve turns the bundle-entry URL into a local URL, so getPath gives a
		// directory JNA can search before it loads "ftgl".
		NativeLibrary.addSearchPath("ftgl", FileLocator.resolve(library) //$NON-NLS-1$
				.getPath());
	}

}
