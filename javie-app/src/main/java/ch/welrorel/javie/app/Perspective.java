package ch.welrorel.javie.app;

import ch.welrorel.javie.app.views.ProjectView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.console.IConsoleConstants;

public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);

		layout.addView(ProjectView.ID, IPageLayout.LEFT, 0.25f, editorArea);
		// the views of opened items (secondary id: the item id): players above, compositions below
		layout.addPlaceholder(ProjectView.MEDIA_PLAYER_VIEW_ID + ":*", IPageLayout.TOP, 0.6f, editorArea);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.3f, editorArea);
		bottom.addPlaceholder(ProjectView.LAYER_COMPOSITION_VIEW_ID + ":*");
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
	}

	/**
	 * Puts the window's page back to this perspective's initial layout, so the layout saved at
	 * shutdown holds no views of the closed project.
	 */
	public static void reset(IWorkbenchWindow window) {
		IWorkbenchPage page = window.getActivePage();
		if (page != null && page.getPerspective() != null)
			page.resetPerspective();
	}
}
