/*
 * Keeps a static reference to the running plugin for getDefault, set after the platform starts it
 * and cleared before it stops. It also fills the plugin's image registry with a blank image under
 * each player key, so lookups by those keys return an image.
 */
package ch.welrorel.javie.app;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// Keys of the player's images in the image registry
	public static final String IMG_PLAYER_PLAY = "IMG_PLAYER_PLAY";
	public static final String IMG_PLAYER_PAUSE = "IMG_PLAYER_PAUSE";
	public static final String IMG_PLAYER_HEAD = "IMG_PLAYER_HEAD";
	public static final String IMG_PLAYER_PREV = "IMG_PLAYER_PREV";
	public static final String IMG_PLAYER_NEXT = "IMG_PLAYER_NEXT";
	public static final String IMG_PLAYER_LAST = "IMG_PLAYER_LAST";

	private static Activator _plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault never returns a plugin that has not
		// started.
		_plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers see null while the plugin shuts down.
		_plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return _plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		// Blank (transparent) placeholders of the button size until the player's icons exist.
		String[] keys = { IMG_PLAYER_PLAY, IMG_PLAYER_PAUSE, IMG_PLAYER_HEAD,
				IMG_PLAYER_PREV, IMG_PLAYER_NEXT, IMG_PLAYER_LAST };
		for (String key : keys) {
			// A 24-bit direct palette whose red, green and blue masks are 0xFF0000, 0xFF00 and
			// 0xFF; each key gets its own data.
			ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			// 256 zero bytes, one per pixel, so every pixel has alpha 0.
			data.alphaData = new byte[16 * 16];
			reg.put(key, ImageDescriptor.createFromImageData(data));
		}
	}
}
