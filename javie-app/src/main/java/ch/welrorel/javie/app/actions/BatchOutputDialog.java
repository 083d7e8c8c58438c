/*
 * A resizable dialog that shows BatchStore's entries in a three-column table and lets the user run
 * or remove them. Run opens a progress dialog whose worker calls BatchStore.run with two things: a
 * factory that wraps the progress monitor for each entry, and a callback that posts refresh to the
 * UI thread. After the run the table is refreshed once more. Remove deletes each selected entry
 * from the store through the Entry kept as item data, then rebuilds the table.
 */
package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.BatchStore;
import ch.welrorel.javie.core.output.ProgressMonitor;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the queued batch outputs (composition, file, state) and runs them in order.
 */
public class BatchOutputDialog extends Dialog {

	/**
	 * Client IDs keep the Run and Remove buttons apart from the standard dialog IDs that
	 * buttonPressed also receives.
	 */
	private static final int RUN_ID = IDialogConstants.CLIENT_ID;

	private static final int REMOVE_ID = IDialogConstants.CLIENT_ID + 1;

	private Table _table;

	public BatchOutputDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("バッチ出力");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// MULTI lets several entries be selected and removed in one press.
		_table = new Table(composite, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		_table.setHeaderVisible(true);
		_table.setLayoutData(new GridData(600, 200));
		String[] titles = { "コンポジション", "出力ファイル", "状態" };
		int[] widths = { 150, 360, 80 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(_table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		refresh();
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, RUN_ID, "実行", true);
		createButton(parent, REMOVE_ID, "削除", false);
		createButton(parent, IDialogConstants.CLOSE_ID, "閉じる", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case RUN_ID:
			runBatch();
			break;
		case REMOVE_ID:
			for (TableItem item : _table.getSelection()) {
				// The data set on each item in refresh is the entry itself, so removal needs no
				// lookup by text.
				BatchStore.remove((BatchStore.Entry) item.getData());
			}
			refresh();
			break;
		// Close and any other button ID fall through to closing the dialog.
		default:
			close();
		}
	}

	private void refresh() {
		// The run's callback posts refresh asynchronously, so it can arrive after the dialog has
		// closed and disposed the table.
		if (_table.isDisposed()) {
			return;
		}
		_table.removeAll();
		for (BatchStore.Entry e : BatchStore.getEntries()) {
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(new String[] { e.compositionName, e.output.getFile().getAbsolutePath(), e.getState().label });
			item.setData(e);
		}
	}

	private void runBatch() {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
		dialog.create();
		dialog.getShell().setText("バッチ出力");
		try {
			// fork true runs the batch off the UI thread; cancelable true shows a Cancel button
			// whose flag reaches the batch through isCanceled.
			dialog.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) {
					BatchStore.run(new Function<BatchStore.Entry, ProgressMonitor>() {
						@Override
						public ProgressMonitor apply(BatchStore.Entry e) {
							return createProgressMonitor(monitor, e);
						}
					}, new Runnable() {
						@Override
						public void run() {
							// The callback runs on the worker thread, and SWT widgets may only be
							// touched on the UI thread, hence asyncExec.
							_table.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									refresh();
								}
							});
						}
					});
				}
			});
		} catch (InvocationTargetException e) {
			// A failure inside the batch is rethrown unchecked with its own cause.
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			// not thrown: a cancel stops BatchStore.run
		}
		// Shows the final state of every entry once the progress dialog returns.
		refresh();
	}

	/**
	 * The core monitor reports absolute progress while the Eclipse monitor takes increments, so
	 * the last value is kept and only the positive difference is passed on. For example, 30 after
	 * 10 adds 20 and shows 30 of a total of 200 as 15.0%.
	 */
	private ProgressMonitor createProgressMonitor(final IProgressMonitor monitor, final BatchStore.Entry entry) {
		return new ProgressMonitor() {
			private int _totalWork;
			private int _currentWork;

			public void beginTask(int totalWork) {
				monitor.beginTask(String.format("書き出し: %s", entry.compositionName), totalWork);
				_totalWork = totalWork;
			}

			public void currentWork(int currentWork) {
				// Values equal to or below the last one are ignored, so the bar never moves back.
				if (currentWork > _currentWork) {
					monitor.worked(currentWork - _currentWork);
					monitor.subTask(String.format("%.1f%%", 100.0 * currentWork / _totalWork));
					_currentWork = currentWork;
				}
			}

			public void done() {
				monitor.done();
			}

			public boolean isCanceled() {
				return monitor.isCanceled();
			}
		};
	}
}
