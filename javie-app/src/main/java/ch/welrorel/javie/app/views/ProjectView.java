/*
 * Shows the workbench window's project items in a multi-selection tree whose input is the window's
 * ProjectManager, with ItemTreeContentProvider giving the structure and an anonymous label
 * provider giving each item's name and a folder or file icon. createPartControl must run first: it
 * sets both fields that dispose, setFocus and getItemTreeInsertionPoint use, and registers the
 * view as a project listener that dispose removes again. Double-clicks toggle folders or open
 * media items through openItem, which shows each target view only if the view registry knows its
 * id.
 */
package ch.welrorel.javie.app.views;

import ch.welrorel.javie.app.UIUtil;
import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.MediaItem;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The items of the window's project as a tree of folders. Double-clicking an item opens its
 * views (those that are installed), with the item id as secondary id.
 */
public class ProjectView extends ViewPart implements ProjectListener {

	public static final String ID = "ch.welrorel.javie.app.views.projectView";

	public static final String MEDIA_PLAYER_VIEW_ID = "ch.welrorel.javie.app.views.mediaPlayerView";

	public static final String LAYER_COMPOSITION_VIEW_ID = "ch.welrorel.javie.app.views.layerCompositionView";

	private ProjectManager _projectManager;

	private TreeViewer _viewer;

	@Override
	public void createPartControl(Composite parent) {
		// The manager is looked up per workbench window, so each window's view shows that window's
		// project.
		_projectManager = ProjectManager.forWorkbenchWindow(getSite().getWorkbenchWindow());
		// SWT.MULTI allows several selected items, but both the double-click handler and
		// getItemTreeInsertionPoint use only the first.
		_viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		_viewer.setContentProvider(new ItemTreeContentProvider());
		_viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				// Every element is cast to Item, so the content provider must hand out only Items.
				return ((Item) element).getName();
			}

			public Image getImage(Object element) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						(element instanceof Folder) ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
			}
		});
		_viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Items that are neither Folder nor MediaItem are ignored.
				if (element instanceof Folder)
					_viewer.setExpandedState(element, !_viewer.getExpandedState(element));
				else if (element instanceof MediaItem)
					openItem((MediaItem) element);
			}
		});
		// The manager itself is the input, so refresh rereads the items without setting a new
		// input.
		_viewer.setInput(_projectManager);
		// Makes the tree's selection visible to the rest of the workbench page.
		getSite().setSelectionProvider(_viewer);
		// Registered only after _viewer exists, since handleProjectEvent refreshes it.
		_projectManager.addProjectListener(this);
	}

	@Override
	public void dispose() {
		// Mirrors the addProjectListener in createPartControl, so the manager stops calling this
		// view once it is disposed.
		_projectManager.removeProjectListener(this);
		super.dispose();
	}

	@Override
	public void setFocus() {
		_viewer.getControl().setFocus();
	}

	/**
	 * The folder new items go to: the selected folder, the folder of the selected item, or null
	 * (the top level).
	 */
	public Folder getItemTreeInsertionPoint() {
		Object element = ((IStructuredSelection) _viewer.getSelection()).getFirstElement();
		if (element instanceof Folder)
			return (Folder) element;
		// An empty selection gives null, since getFirstElement is then null and fails both
		// instanceof checks.
		return (element instanceof Item) ? ((Item) element).getParent() : null;
	}

	private void openItem(MediaItem item) {
		IWorkbenchPage page = getSite().getPage();
		// A composition opens both the layer composition view and the media player, and any other
		// media item opens only the player; the item id as secondary id gives each item its own
		// view instance.
		if (item instanceof CompositionItem)
			showViewIfInstalled(page, LAYER_COMPOSITION_VIEW_ID, item.getId());
		showViewIfInstalled(page, MEDIA_PLAYER_VIEW_ID, item.getId());
	}

	private static void showViewIfInstalled(IWorkbenchPage page, String id, String secondaryId) {
		// A view whose id the registry does not know is skipped.
		if (PlatformUI.getWorkbench().getViewRegistry().find(id) != null)
			UIUtil.showView(page, id, secondaryId);
	}

	/* ProjectListener */

	public void handleProjectEvent(ProjectEvent event) {
		// a new or opened project: the input (the manager) stays, its items are new
		if (event.type == ProjectEvent.Type.PROJECT_INITIALIZE)
			_viewer.refresh();
	}
}
