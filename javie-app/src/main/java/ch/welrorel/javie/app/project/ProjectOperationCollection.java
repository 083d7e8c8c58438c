/*
 * Groups operations into one undo step. executeOrRedo runs the children in the order they were
 * added, and undo runs them last to first. The children's executeOrRedo and undo are called
 * directly, so the dirty flag, the shadow pass under the lock and the shadow event happen once,
 * for the collection.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.Util;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;

/**
 * Operations done and undone as one (undone in reverse order).
 */
public class ProjectOperationCollection extends ProjectOperation {

	private final List<ProjectOperation> _operations = Util.newList();

	public ProjectOperationCollection(ProjectManager pm, String label) {
		super(pm, label);
	}

	/**
	 * Children must be added before the collection is posted, because they are run only through
	 * it.
	 */
	public void add(ProjectOperation op) {
		_operations.add(op);
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) throws ExecutionException {
		for (ProjectOperation op : _operations) {
			op.executeOrRedo(pm, project);
		}
	}

	@Override
	protected void undo(ProjectManager pm, Project project) throws ExecutionException {
		// Reverse order lets each child undo against the state its successors left behind.
		for (int i = _operations.size() - 1; i >= 0; --i) {
			_operations.get(i).undo(pm, project);
		}
	}

}
