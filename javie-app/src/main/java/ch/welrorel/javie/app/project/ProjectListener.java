/*
 * Receives each ProjectEvent fired by a manager or the hub.
 */
package ch.welrorel.javie.app.project;

import java.util.EventListener;

public interface ProjectListener extends EventListener {

	public void handleProjectEvent(ProjectEvent event);

}
