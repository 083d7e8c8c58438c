/*
 * Builds each window's menu bar. makeActions creates the actions once per window, all bound to
 * that window's ProjectManager, and fillMenuBar then arranges them in the File and Edit menus. New
 * and Open ask to save unsaved changes first through SaveUtil, and go on only when that save was
 * not cancelled and did not fail. Undo and Redo follow the operation history of the project's undo
 * context.
 */
package ch.welrorel.javie.app;

import ch.welrorel.javie.app.actions.BatchOutputAction;
import ch.welrorel.javie.app.project.ProjectManager;

import java.io.File;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The menus of a window: File (new, open, save, save as, batch output, quit) and Edit (undo,
 * redo of the window's project operations).
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private static final Logger _logger = LoggerFactory.getLogger(ApplicationActionBarAdvisor.class);

	private Action _newAction;
	private Action _openAction;
	private Action _saveAction;
	private Action _saveAsAction;
	private Action _batchOutputAction;
	private IWorkbenchAction _quitAction;
	private IWorkbenchAction _undoAction;
	private IWorkbenchAction _redoAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		// One manager per window, shared by every action below.
		final ProjectManager pm = ProjectManager.forWorkbenchWindow(window);
		_newAction = new Action("新規") {
			public void run() {
				if (confirmSave(pm))
					pm.newProject();
			}
		};
		_openAction = new Action("開く...") {
			public void run() {
				open(pm);
			}
		};
		_saveAction = new Action("保存") {
			public void run() {
				SaveUtil.save(pm);
			}
		};
		// The standard save command id, so the save key binding runs this action once it is
		// registered.
		_saveAction.setId(IWorkbenchCommandConstants.FILE_SAVE);
		_saveAction.setActionDefinitionId(IWorkbenchCommandConstants.FILE_SAVE);
		register(_saveAction);
		_saveAsAction = new Action("名前を付けて保存...") {
			public void run() {
				SaveUtil.saveAs(pm);
			}
		};
		_batchOutputAction = new BatchOutputAction();
		register(_batchOutputAction);
		// The workbench's quit action; only its label is replaced.
		_quitAction = ActionFactory.QUIT.create(window);
		_quitAction.setText("終了");
		register(_quitAction);
		_undoAction = new HistoryAction(pm, true);
		register(_undoAction);
		_redoAction = new HistoryAction(pm, false);
		register(_redoAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("ファイル(&F)", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(_newAction);
		fileMenu.add(_openAction);
		fileMenu.add(new Separator());
		fileMenu.add(_saveAction);
		fileMenu.add(_saveAsAction);
		fileMenu.add(new Separator());
		fileMenu.add(_batchOutputAction);
		// Other plugins add their File menu items here, above Quit.
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(_quitAction);
		MenuManager editMenu = new MenuManager("編集(&E)", IWorkbenchActionConstants.M_EDIT);
		editMenu.add(_undoAction);
		editMenu.add(_redoAction);
		editMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * Goes on for NOT_DIRTY, SAVED and UNSAVED; stops when the user cancelled or the save failed.
	 */
	private static boolean confirmSave(ProjectManager pm) {
		switch (SaveUtil.saveIfDirty(pm)) {
		case CANCELED:
		case ERROR:
			return false;
		default:
			return true;
		}
	}

	private static void open(ProjectManager pm) {
		FileDialog dialog = new FileDialog(SaveUtil.getShell(pm), SWT.OPEN);
		dialog.setFilterNames(SaveUtil.FILTER_NAMES);
		dialog.setFilterExtensions(SaveUtil.FILTER_EXTENSIONS);
		String path = dialog.open();
		// The file is chosen before the save question, so cancelling the file dialog asks nothing
		// and leaves the project as it is.
		if (path == null || !confirmSave(pm))
			return;
		try {
			pm.open(new File(path));
		} catch (Exception e) {
			_logger.warn("cannot open " + path, e);
			// the innermost cause tells why (jsonic's own message holds the whole file)
			Throwable cause = e;
			while (cause.getCause() != null)
				cause = cause.getCause();
			// String.valueOf turns a null message into "null" instead of throwing.
			String message = String.valueOf(cause.getMessage());
			// Long messages are cut to 300 characters plus "...".
			if (message.length() > 300)
				message = message.substring(0, 300) + "...";
			MessageDialog.openError(SaveUtil.getShell(pm), "エラー",
					"プロジェクトファイルを開けませんでした: " + path + "\n" + message);
		}
	}

	/**
	 * Undo or redo in the undo context of the window's project, labelled with the operation it
	 * would take back or do again.
	 */
	private static class HistoryAction extends Action implements IWorkbenchAction, IOperationHistoryListener {

		/**
		 * The workbench's shared history; undo and redo are scoped to the project's context, not
		 * to the history as a whole.
		 */
		private final IOperationHistory _history = OperationHistoryFactory.getOperationHistory();
		private final ProjectManager _pm;
		private final boolean _undo;

		HistoryAction(ProjectManager pm, boolean undo) {
			_pm = pm;
			_undo = undo;
			setId(undo ? IWorkbenchCommandConstants.EDIT_UNDO : IWorkbenchCommandConstants.EDIT_REDO);
			setActionDefinitionId(getId());
			// Every history change re-runs update, so the label and enabled state follow the
			// stack; the call below sets the initial state.
			_history.addOperationHistoryListener(this);
			update();
		}

		public void run() {
			try {
				if (_undo)
					_history.undo(_pm.getUndoContext(), null, null);
				else
					_history.redo(_pm.getUndoContext(), null, null);
			} catch (ExecutionException e) {
				// A failed undo or redo is only logged.
				_logger.error("error in " + getText(), e);
			}
		}

		public void historyNotification(OperationHistoryEvent event) {
			update();
		}

		private void update() {
			// For example, with an operation labelled "移動" on the undo stack the text becomes
			// "元に戻す 移動"; with none it is the bare word and the action is disabled.
			IUndoableOperation op = _undo ? _history.getUndoOperation(_pm.getUndoContext())
					: _history.getRedoOperation(_pm.getUndoContext());
			setEnabled(op != null);
			setText((_undo ? "元に戻す" : "やり直し") + (op != null ? " " + op.getLabel() : ""));
		}

		public void dispose() {
			// Without this, the shared history would keep notifying the action after its window is
			// gone.
			_history.removeOperationHistoryListener(this);
		}
	}
}
