/*
 * Shows the AppTestSupport project in a JFace TreeViewer through ItemTreeContentProvider, and
 * checks what the provider lists and how it updates the tree on ProjectEvents. setUp builds the
 * viewer on a shell that is never opened, sets the manager as input and expands every node, so the
 * item counts come from real TreeItems. The root holds footage and the comp1 item, footage holds
 * solids, and solids holds red. Two tests add a FolderImpl straight to the project's items, which
 * fires no event. That folder reveals a whole-tree refresh, because the root count rises from 2 to
 * 3 only when the whole tree is refreshed.
 */
package ch.welrorel.javie.app.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.app.project.NewLayerCompositionOperation;
import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.internal.FolderImpl;

import java.util.Collections;

import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ItemTreeContentProviderTest {

	private ProjectManager _pm;
	private Shell _shell;
	private TreeViewer _viewer;
	private ItemTreeContentProvider _provider;
	private Folder _footage;
	private Folder _solids;

	@Before
	public void setUp() throws Exception {
		_pm = AppTestSupport.openManager();
		_footage = (Folder) _pm.getProject().getItem("footage");
		_solids = (Folder) _pm.getProject().getItem("solids");
		_shell = new Shell(Display.getDefault());
		_viewer = new TreeViewer(_shell);
		_provider = new ItemTreeContentProvider();
		_viewer.setContentProvider(_provider);
		_viewer.setLabelProvider(new LabelProvider());
		// The input is the manager itself, which getElements receives when it lists the root
		// items.
		_viewer.setInput(_pm);
		_viewer.expandAll();
	}

	@After
	public void tearDown() {
		_shell.dispose();
	}

	@Test
	public void listsTheItemsOfEachFolder() {
		Item comp = _pm.getProject().getItem("comp1-item");
		assertArrayEquals(new Object[] { _footage, comp }, _provider.getElements(_pm));
		assertArrayEquals(new Object[] { _pm.getProject().getItem("red") }, _provider.getChildren(_solids));
		assertTrue(_provider.hasChildren(_footage));
		assertFalse(_provider.hasChildren(comp));
		assertSame(_footage, _provider.getParent(_solids));
	}

	@Test
	public void ignoresEventsOfAnotherManager() throws Exception {
		// an item no event announces shows only when the whole tree is refreshed
		_pm.getProject().getItems().add(new FolderImpl());
		ProjectManager other = AppTestSupport.openManager();
		// An event from another manager must change nothing, so the folder added above stays
		// hidden and the root still shows 2 items.
		_provider.handleProjectEvent(ProjectEvent.createItemsAddEvent(other,
				Collections.singleton(other.getProject().getItem("red")), null));
		assertEquals(2, _viewer.getTree().getItemCount());
	}

	@Test
	public void followsOperationsRefreshingTheRelatedItemsOrElseTheWholeTree() throws Exception {
		// an item no event announces shows only when the whole tree is refreshed
		FolderImpl unannounced = new FolderImpl();
		_pm.getProject().getItems().add(unannounced);

		LayerComposition comp = (LayerComposition) _pm.getProject().getComposition("comp1");
		// Only solids is refreshed: it now shows 2 children, and the unannounced folder still does
		// not appear at the root.
		_pm.postOperation(new NewLayerCompositionOperation(_pm, _solids, "Comp 2", comp, "新規コンポジション"));
		Item added = _pm.listChildren(_solids).get(1);
		assertEquals(2, ((TreeItem) _viewer.testFindItem(_solids)).getItemCount());
		assertEquals(2, _viewer.getTree().getItemCount());
		// The viewer selects the new item along its full path: footage, solids, then the item.
		ITreeSelection selection = (ITreeSelection) _viewer.getSelection();
		assertArrayEquals(new Object[] { _footage, _solids, added }, new Object[] {
				selection.getPaths()[0].getSegment(0), selection.getPaths()[0].getSegment(1),
				selection.getPaths()[0].getSegment(2) });

		// Undo removes the item from solids and empties the selection.
		OperationHistoryFactory.getOperationHistory().undo(_pm.getUndoContext(), null, null);
		assertEquals(1, ((TreeItem) _viewer.testFindItem(_solids)).getItemCount());
		assertTrue(_viewer.getSelection().isEmpty());

		// An add event with null related items refreshes the whole tree, so the unannounced folder
		// shows up as a third root item.
		_provider.handleProjectEvent(ProjectEvent.createItemsAddEvent(_pm, Collections.singleton(unannounced), null));
		assertEquals(3, _viewer.getTree().getItemCount());
	}
}
