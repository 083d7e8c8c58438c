package ch.welrorel.javie.app;

import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.misc.JsonicBugFix;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.effects.VideoEffectUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.ui.IWorkbenchWindow;
import org.scannotation.AnnotationDB;

/**
 * What the tests of the application share: the program's injector after JsonicBugFix.patch()
 * (which can run once a JVM), and project managers of stand-in windows.
 */
public final class AppTestSupport {

	/**
	 * Folders Footage > Solids > solid Red, and Comp 1 with a camera, a null and a layer of Red.
	 */
	public static final String PROJECT_JSON = "{\"items\": ["
			+ "{\"CLASS\": \"Folder\", \"id\": \"footage\", \"name\": \"Footage\"},"
			+ "{\"CLASS\": \"Folder\", \"id\": \"solids\", \"name\": \"Solids\", \"parentId\": \"footage\"},"
			+ "{\"CLASS\": \"SolidColorItem\", \"id\": \"red\", \"name\": \"Red\", \"parentId\": \"solids\", \"color\": [1, 0, 0, 1], \"size\": [640, 480]},"
			+ "{\"CLASS\": \"CompositionItem\", \"id\": \"comp1-item\", \"name\": \"Comp 1\", \"compositionId\": \"comp1\"}],"
			+ "\"compositions\": [{\"CLASS\": \"LayerComposition\", \"id\": \"comp1\", \"colorMode\": \"RGBA8\","
			+ " \"size\": [640, 480], \"frameDuration\": [1001, 30000], \"duration\": [10, 1], \"layers\": ["
			+ "{\"CLASS\": \"CameraLayer\", \"id\": \"camera\", \"name\": \"Camera\", \"parentId\": \"rig\", \"outPoint\": [10, 1]},"
			+ "{\"CLASS\": \"NullLayer\", \"id\": \"rig\", \"name\": \"Rig\", \"threeD\": true, \"outPoint\": [10, 1]},"
			+ "{\"CLASS\": \"MediaItemLayer\", \"id\": \"red-layer\", \"name\": \"Red\", \"itemId\": \"red\", \"outPoint\": [10, 1]}]}]}";

	private static boolean _patched;

	private static boolean _effectsRegistered;

	public static synchronized void patchJsonic() {
		if (!_patched) {
			JsonicBugFix.patch();
			_patched = true;
		}
	}

	/**
	 * Registers the effects of the effects module (once a JVM), as the program's start does.
	 */
	public static synchronized void registerEffects() throws Exception {
		patchJsonic();
		if (!_effectsRegistered) {
			AnnotationDB db = new AnnotationDB();
			db.scanArchives(VideoEffectUtil.class.getProtectionDomain().getCodeSource().getLocation());
			InjectorHolder.getInjector().getInstance(EffectRegistry.class).searchClasses(db, AppTestSupport.class.getClassLoader());
			_effectsRegistered = true;
		}
	}

	/**
	 * The manager of a new stand-in window (a window is only the manager's key here).
	 */
	public static ProjectManager newManager() {
		patchJsonic();
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(IWorkbenchWindow.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return null;
					}
				});
		return ProjectManager.forWorkbenchWindow(window);
	}

	/**
	 * A new manager that opened a file of PROJECT_JSON.
	 */
	public static ProjectManager openManager() throws Exception {
		ProjectManager pm = newManager();
		pm.open(writeTempFile(PROJECT_JSON));
		return pm;
	}

	public static File writeTempFile(String text) throws Exception {
		File file = File.createTempFile("javie-test", ".javie");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private AppTestSupport() {}
}
