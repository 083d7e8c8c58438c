package ch.welrorel.javie.app.project;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * The project of one workbench window. Until the project model comes, each window has a manager
 * of a new, empty project that is never dirty.
 */
public class ProjectManager {

	private static final Map<IWorkbenchWindow, ProjectManager> _managers = new WeakHashMap<IWorkbenchWindow, ProjectManager>();

	public static synchronized ProjectManager forWorkbenchWindow(IWorkbenchWindow window) {
		ProjectManager pm = _managers.get(window);
		if (pm == null) {
			pm = new ProjectManager();
			_managers.put(window, pm);
		}
		return pm;
	}

	public boolean isDirty() {
		return false;
	}
}
