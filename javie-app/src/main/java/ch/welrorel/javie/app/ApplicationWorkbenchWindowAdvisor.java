/*
 * Sets up each workbench window: its size, bars and title before it opens, and its menus through
 * ApplicationActionBarAdvisor. After it opens, it hides the item views when the window's project
 * is disposed. saveConfirmationRequired reports whether the window's project has unsaved changes.
 */
package ch.welrorel.javie.app;

import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.app.project.ProjectManager;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	private static final Logger _logger = LoggerFactory.getLogger(ApplicationWorkbenchWindowAdvisor.class);

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Whether quitting must ask to save the project of the window: while it has unsaved changes.
	 */
	public static boolean saveConfirmationRequired(IWorkbenchWindow window) {
		// True exactly while the window's project manager reports unsaved changes.
		return ProjectManager.forWorkbenchWindow(window).isDirty();
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1024, 768));
		// Neither the cool bar nor the status line is shown.
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
		configurer.setTitle("Javie");
	}

	@Override
	public void postWindowOpen() {
		final IWorkbenchWindow window = getWindowConfigurer().getWindow();
		IWorkbenchPage page = window.getActivePage();
		// Logs the perspective id, or null when there is no page or perspective yet.
		_logger.info("workbench window opened, perspective: "
				+ (page != null && page.getPerspective() != null ? page.getPerspective().getId() : null));
		ProjectManager.forWorkbenchWindow(window).addProjectListener(new ProjectListener() {
			public void handleProjectEvent(ProjectEvent event) {
				// the views of the items (secondary id: the item id) go with the project
				IWorkbenchPage page = window.getActivePage();
				// Only disposal of the project hides views; other project events are ignored here.
				if (event.type == ProjectEvent.Type.PROJECT_DISPOSE && page != null) {
					for (IViewReference ref : page.getViewReferences()) {
						// Views opened without a secondary id, such as the project view and the
						// console, stay open.
						if (ref.getSecondaryId() != null)
							page.hideView(ref);
					}
				}
			}
		});
	}
}
