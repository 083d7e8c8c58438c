package ch.welrorel.javie.app.project;

import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.Util;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The project of one workbench window: the project the views edit, its shadow (a copy that the
 * render threads read; every operation is applied to it too), the file, the dirty flag and the
 * undo context of the window's operations in the workbench's operation history.
 */
public class ProjectManager {

	private static final Map<IWorkbenchWindow, ProjectManager> _managers = new WeakHashMap<IWorkbenchWindow, ProjectManager>();

	public static synchronized ProjectManager forWorkbenchWindow(IWorkbenchWindow window) {
		ProjectManager pm = _managers.get(window);
		if (pm == null) {
			pm = new ProjectManager(window);
			_managers.put(window, pm);
		}
		return pm;
	}

	private final IWorkbenchWindow _window;

	private final IUndoContext _undoContext = new ObjectUndoContext(this);

	private final List<ProjectListener> _listeners = new CopyOnWriteArrayList<ProjectListener>();

	@Inject
	private ProjectEncoder _encoder;

	@Inject
	private ProjectDecoder _decoder;

	@Inject
	private ProjectElementFactory _factory;

	private Project _project;

	private Project _shadow;

	private File _file;

	private boolean _dirty;

	private ProjectManager(IWorkbenchWindow window) {
		_window = window;
		InjectorHolder.getInjector().injectMembers(this);
		_project = _factory.newProject();
		_shadow = _factory.newProject();
	}

	public IWorkbenchWindow getWorkbenchWindow() {
		return _window;
	}

	public Project getProject() {
		return _project;
	}

	/**
	 * The copy of the project that the render threads (player, outputs) read.
	 */
	public Project getShadow() {
		return _shadow;
	}

	/**
	 * The project file, or null while the project has never been saved.
	 */
	public File getFile() {
		return _file;
	}

	public boolean isDirty() {
		return _dirty;
	}

	void setDirty(boolean dirty) {
		if (_dirty != dirty) {
			_dirty = dirty;
			fireProjectEvent(ProjectEvent.createDirtyChangeEvent(this));
		}
	}

	public IUndoContext getUndoContext() {
		return _undoContext;
	}

	IOperationHistory getOperationHistory() {
		// the history of the workbench's operation support (which hands out this one)
		return OperationHistoryFactory.getOperationHistory();
	}

	/* project files */

	/**
	 * Replaces the project with a new, empty one.
	 */
	public void newProject() {
		try {
			replace(_factory.newProject(), null);
		} catch (ProjectDecodeException e) {
			throw new JavieRuntimeException(e);
		}
	}

	/**
	 * Replaces the project with the one of the file. The project stays as it was when the file
	 * cannot be read or is not a project.
	 */
	public void open(File file) throws IOException, ProjectDecodeException {
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Project project = _decoder.decodeElement(json, Project.class);
		if (project == null) {
			throw new ProjectDecodeException("not a project");
		}
		project.afterDecode();
		replace(project, file);
	}

	private void replace(Project project, File file) throws ProjectDecodeException {
		Project shadow = copy(project, Project.class);
		shadow.afterDecode();

		fireProjectEvent(ProjectEvent.createProjectDisposeEvent(this));
		getOperationHistory().dispose(_undoContext, true, true, true);
		for (Item item : _project.getItems()) {
			item.dispose();
		}
		for (Item item : _shadow.getItems()) {
			item.dispose();
		}
		_project = project;
		_shadow = shadow;
		_file = file;
		_dirty = false;
		fireProjectEvent(ProjectEvent.createProjectInitializeEvent(this));
	}

	/**
	 * Writes the project to file, which becomes the project's file.
	 */
	public void save(File file) throws IOException {
		Files.write(file.toPath(), _encoder.encodeElement(_project).getBytes(StandardCharsets.UTF_8));
		if (!file.equals(_file)) {
			_file = file;
			fireProjectEvent(ProjectEvent.createFileChangeEvent(this));
		}
		setDirty(false);
	}

	/**
	 * A copy of element made by encoding and decoding it (not linked yet: afterDecode).
	 */
	<T> T copy(Object element, Class<T> clazz) throws ProjectDecodeException {
		return _decoder.decodeElement(_encoder.encodeElement(element), clazz);
	}

	ProjectElementFactory getElementFactory() {
		return _factory;
	}

	/* operations */

	/**
	 * Executes op on the project and the shadow through the operation history (undoable).
	 */
	public void postOperation(ProjectOperation op) {
		try {
			IUndoableOperation last = getOperationHistory().getUndoOperation(_undoContext);
			if (last instanceof ProjectOperation && ((ProjectOperation) last).tryMerge(op)) {
				// a further step of the last operation's gesture (a drag): done, and undone with it
				op.execute(null, null);
			} else {
				getOperationHistory().execute(op, null, null);
			}
		} catch (ExecutionException e) {
			throw new JavieRuntimeException(e);
		}
	}

	/* membership checks of ProjectEvent */

	public void checkItem(Item item) {
		if (_project.getItem(item.getId()) != item) {
			throw new IllegalArgumentException("the item does not belong to the project: " + item.getId());
		}
	}

	public void checkComposition(Composition comp) {
		if (_project.getComposition(comp.getId()) != comp) {
			throw new IllegalArgumentException("the composition does not belong to the project: " + comp.getId());
		}
	}

	/**
	 * The composition of the project holding layer.
	 */
	public LayerComposition checkLayer(Layer layer) {
		for (Composition comp : _project.getCompositions()) {
			if (comp instanceof LayerComposition) {
				for (Layer l : ((LayerComposition) comp).getLayers()) {
					if (l == layer) {
						return (LayerComposition) comp;
					}
				}
			}
		}
		throw new IllegalArgumentException("the layer does not belong to the project: " + layer.getId());
	}

	/* item tree */

	public boolean hasChildren(Folder folder) {
		for (Item item : _project.getItems()) {
			if (item.getParent() == folder) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The items in folder (null: the top level), in the project's order.
	 */
	public List<Item> listChildren(Folder folder) {
		List<Item> list = Util.newList();
		for (Item item : _project.getItems()) {
			if (item.getParent() == folder) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * "prefix n" with the smallest n from 1 that no item is named.
	 */
	public String getUnusedItemName(String prefix) {
		Set<String> names = new HashSet<String>();
		for (Item item : _project.getItems()) {
			names.add(item.getName());
		}
		for (int i = 1; ; ++i) {
			String name = prefix + " " + i;
			if (!names.contains(name)) {
				return name;
			}
		}
	}

	/* events */

	public void addProjectListener(ProjectListener listener) {
		_listeners.add(listener);
	}

	public void removeProjectListener(ProjectListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Passes event to this manager's listeners, then to the hub's.
	 */
	void fireProjectEvent(ProjectEvent event) {
		for (ProjectListener l : _listeners) {
			l.handleProjectEvent(event);
		}
		ProjectEventHub.getHub().fireProjectEvent(event);
	}

}
