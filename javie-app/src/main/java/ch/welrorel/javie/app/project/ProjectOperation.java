package ch.welrorel.javie.app.project;

import ch.welrorel.javie.app.player.PlayerLock;
import ch.welrorel.javie.core.Project;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An undoable change of a manager's project. Each step runs twice: on the project, with the
 * manager to fire the events through, and then on the shadow, with no manager (no events; the
 * elements are the shadow's, found by id) under PlayerLock's write lock; after that a SHADOW_OPERATION_EXECUTION event tells the
 * players to render again.
 */
public abstract class ProjectOperation extends AbstractOperation {

	private static final Logger _logger = LoggerFactory.getLogger(ProjectOperation.class);

	protected final ProjectManager _projectManager;

	public ProjectOperation(ProjectManager pm, String label) {
		super(label);
		_projectManager = pm;
		addContext(pm.getUndoContext());
	}

	/**
	 * Applies the change to project; pm is null when project is the shadow.
	 */
	protected abstract void executeOrRedo(ProjectManager pm, Project project) throws ExecutionException;

	/**
	 * Takes the change back from project; pm is null when project is the shadow.
	 */
	protected abstract void undo(ProjectManager pm, Project project) throws ExecutionException;

	/**
	 * Takes over the change of op, the next step of the same gesture, and returns true; false
	 * (the default) when op is a change of its own.
	 */
	boolean tryMerge(ProjectOperation op) {
		return false;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(true);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(true);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(false);
	}

	private IStatus run(boolean forward) throws ExecutionException {
		ProjectManager pm = _projectManager;
		if (forward) {
			executeOrRedo(pm, pm.getProject());
		} else {
			undo(pm, pm.getProject());
		}
		pm.setDirty(true);
		// the players render the shadow under the read lock
		PlayerLock.writeLock().lock();
		try {
			if (forward) {
				executeOrRedo(null, pm.getShadow());
			} else {
				undo(null, pm.getShadow());
			}
		} catch (Exception e) {
			_logger.error("error applying the operation to the shadow: " + getLabel(), e);
		} finally {
			PlayerLock.writeLock().unlock();
		}
		pm.fireProjectEvent(ProjectEvent.createShadowOperationExecutionEvent(pm));
		return Status.OK_STATUS;
	}

}
