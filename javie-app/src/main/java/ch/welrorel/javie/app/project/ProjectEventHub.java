package ch.welrorel.javie.app.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the events of every ProjectManager to the listeners that want them all (views that are
 * not tied to one manager).
 */
public class ProjectEventHub {

	private static final ProjectEventHub _hub = new ProjectEventHub();

	public static ProjectEventHub getHub() {
		return _hub;
	}

	private final List<ProjectListener> _listeners = new CopyOnWriteArrayList<ProjectListener>();

	public void addProjectListener(ProjectListener listener) {
		_listeners.add(listener);
	}

	public void removeProjectListener(ProjectListener listener) {
		_listeners.remove(listener);
	}

	void fireProjectEvent(ProjectEvent event) {
		for (ProjectListener l : _listeners) {
			l.handleProjectEvent(event);
		}
	}

	private ProjectEventHub() {}
}
