package ch.welrorel.javie.app;

import ch.welrorel.javie.core.JavieRuntimeException;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class UIUtil {

	public static IViewPart showView(IWorkbenchPage page, String id) {
		return showView(page, id, null);
	}

	/**
	 * Shows and activates the view id (secondaryId: one of several views of that id, or null).
	 */
	public static IViewPart showView(IWorkbenchPage page, String id, String secondaryId) {
		try {
			return page.showView(id, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			throw new JavieRuntimeException(e);
		}
	}

	private UIUtil() {}
}
